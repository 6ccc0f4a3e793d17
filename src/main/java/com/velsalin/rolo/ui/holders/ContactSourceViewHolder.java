/*
 * Caches the views of a contact row that shows a source and an action. These are the name, one
 * hint line, the profile image inside a ContactImageView and its outer FrameLayout, a source icon,
 * an action icon and a divider. The constructor resolves each one by id once. The inner profile
 * container and the FrameLayout around it are kept apart, so binding code can style or hide the
 * whole image area separately from the image.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloDivider;
import com.velsalin.rolo.ui.views.ContactImageView;

public class ContactSourceViewHolder extends RecyclerView.ViewHolder{

    public TextView contactName;
    public TextView hint1;
    public ImageView sourceImg;
    public ImageView actionImg;
    public ContactImageView profileImageContainer;
    public FrameLayout profileImageSuperContainer;
    public RoloDivider contentDivider;

    public ContactSourceViewHolder(View itemView) {
        super(itemView);
        contactName = (TextView) itemView.findViewById(R.id.contact_name);
        hint1 = (TextView) itemView.findViewById(R.id.hint1);
        profileImageContainer = (ContactImageView) itemView.findViewById(R.id.profile_image_container);
        sourceImg = (ImageView) itemView.findViewById(R.id.source_img);
        actionImg = (ImageView) itemView.findViewById(R.id.action_img);
        profileImageSuperContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_super_container);
        contentDivider = (RoloDivider) itemView.findViewById(R.id.content_divider);
    }
}
