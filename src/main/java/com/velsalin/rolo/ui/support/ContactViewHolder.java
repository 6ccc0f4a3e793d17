package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.holders.QuickActionHolder;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

public class ContactViewHolder extends QuickActionHolder {
    ContactImageView imageContainer;
    public TextView contactName;
    public TextView timeLabel;
    public TextView helpText;

    public FrameLayout contentFrame;
    public RelativeLayout contentLayout;
    public RelativeLayout contentHeaderLayout;
    public RelativeLayout cardViewLayout;
    public TextView contentHeaderTitle;

    public ContactViewHolder(View view, int[] icon) {
        super(view, icon);
        contentFrame = (FrameLayout) view.findViewById(R.id.content_frame_layout);
        contactName = (TextView) view.findViewById(R.id.contact_name);
        helpText = (TextView) view.findViewById(R.id.help_text);
        timeLabel = (TextView) view.findViewById(R.id.time_label);
        cardViewLayout = (RelativeLayout) view.findViewById(R.id.card_view_layout);
        contentHeaderLayout = (RelativeLayout) view.findViewById(R.id.content_header_layout);
        contentHeaderTitle = (TextView) view.findViewById(R.id.content_header_title);
        contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
        imageContainer = (ContactImageView) view.findViewById(R.id.profile_image_container);
    }

    public void bind(Context context, RecyclerView.ViewHolder holder, ContactItem contactItem, int index, String name, View.OnClickListener
            mContactClickListener) {
        if (contactItem == null && name == null) {
            ImageUtils.clearImage(imageContainer.avatarImage);
            imageContainer.avatarImage.setVisibility(View.GONE);
            imageContainer.badgeView.setVisibility(View.INVISIBLE);
            imageContainer.avatarLayout.setVisibility(View.VISIBLE);
            AvatarHelper.setAvatarWithIcon(context, imageContainer.avatarLayout, imageContainer.avatarInitial, null, R.drawable.unknown_contact);
            imageContainer.setOnClickListener(null);
        } else {
            String profilePicURL = Utilities.getPhotoUrl(contactItem);
            boolean isUnknownNumber = contactItem == null;
            if (isUnknownNumber) {
                imageContainer.avatarImage.setVisibility(View.GONE);
                imageContainer.avatarLayout.setVisibility(View.VISIBLE);
                AvatarHelper.setAvatarWithIcon(context, imageContainer.avatarLayout, imageContainer.avatarInitial, name, R.drawable.unknown_contact);
            } else {
                imageContainer.avatarImage.setVisibility(View.GONE);
                imageContainer.avatarLayout.setVisibility(View.VISIBLE);
                AvatarHelper.setAvatarInitial(context, imageContainer.avatarLayout, imageContainer.avatarInitial, name, String.valueOf(index));
            }


            if (!Utilities.isEmpty2(profilePicURL)) {
                ImageUtils.loadImageUncached(profilePicURL, ApplicationNekt.getAppContext(), imageContainer.avatarImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
                imageContainer.avatarImage.setVisibility(View.VISIBLE);
            } else {
                ImageUtils.clearImage(imageContainer.avatarImage);
                imageContainer.avatarImage.setVisibility(View.GONE);
            }

            if (!isUnknownNumber) {
                imageContainer.setTag(index);
                imageContainer.setOnClickListener(mContactClickListener);
            }
        }
    }
}
