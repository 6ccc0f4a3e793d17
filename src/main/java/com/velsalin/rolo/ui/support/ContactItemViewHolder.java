/*
 * Holds the views of one contact list row, built on QuickActionHolder, which receives the item
 * view and ordering array first. bind fills the avatar in three steps. It sets an initial from the
 * given name, loads a photo when the contact has a photo URL, and stores the row number as the
 * avatar's tag along with the caller's click listener. One shared listener can then tell which row
 * was tapped.
 */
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

public class ContactItemViewHolder extends QuickActionHolder {
	//views
	public TextView contactName;
	public TextView helpText;
	public FrameLayout contentFrame;
	public RelativeLayout cardViewLayout;
	public RelativeLayout contentHeaderLayout;
	public TextView contentHeaderTitle;
	public RelativeLayout contentLayout;
	/**
	 * Package-private. bind fills its avatarLayout, avatarInitial and avatarImage subviews.
	 */
	ContactImageView profileImageContainer;

	/**
	 * ordering is passed unchanged to QuickActionHolder before the row's own views are looked up.
	 */
	public ContactItemViewHolder(View itemView, int[] ordering) {
		super(itemView, ordering);
		contentFrame = (FrameLayout) itemView.findViewById(R.id.content_frame_layout);
		contactName = (TextView) itemView.findViewById(R.id.contact_name);
		helpText = (TextView) itemView.findViewById(R.id.help_text);
		cardViewLayout = (RelativeLayout) itemView.findViewById(R.id.card_view_layout);
		contentHeaderLayout = (RelativeLayout) itemView.findViewById(R.id.content_header_layout);
		contentHeaderTitle = (TextView) itemView.findViewById(R.id.content_header_title);
		contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);
		profileImageContainer = (ContactImageView) itemView.findViewById(R.id.profile_image_container);
	}

	/**
	 * Bind contact and click listener.
	 */
	public void bind(Context contactDetailsContext, RecyclerView.ViewHolder holder, ContactItem contact, int n, String lastName,
	                 View.OnClickListener onClickListener) {
		final String photoUrl = Utilities.getPhotoUrl(contact);

		// The initial comes from lastName, and String.valueOf(n) is passed as the second argument.
		// For example, n = 7 passes "7".
		AvatarHelper.setAvatarInitial(contactDetailsContext, this.profileImageContainer.avatarLayout, this.profileImageContainer.avatarInitial,
				lastName, String.valueOf(n));

		if (!Utilities.isEmpty2(photoUrl)) {
			// The photo loads with the application context while the initial uses
			// contactDetailsContext. The load is square, at avatar_with_text_avatar_size pixels on
			// each side.
			ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(), this.profileImageContainer.avatarImage,
					Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
					Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
			this.profileImageContainer.avatarImage.setVisibility(View.VISIBLE);

		}
		else {
			// Clearing before hiding stops a recycled row from showing the previous contact's
			// photo.
			ImageUtils.clearImage(this.profileImageContainer.avatarImage);
			this.profileImageContainer.avatarImage.setVisibility(View.GONE);
		}

		// The tag is n boxed as an Integer. The shared onClickListener can read it back with
		// getTag() to find which row was clicked.
		this.profileImageContainer.setTag(n);
		this.profileImageContainer.setOnClickListener(onClickListener);
	}
}
