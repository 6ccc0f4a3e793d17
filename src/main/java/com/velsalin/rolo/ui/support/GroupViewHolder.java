/*
 * Holds a group row built on QuickActionHolder. bindGroup writes the group's title and notes, then
 * shows a fixed group icon in place of a photo. lockDrag locks the swipeLayout inherited from
 * QuickActionHolder so the row cannot be dragged.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.view.View;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.sync.ContactGroup;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.holders.QuickActionHolder;
import com.velsalin.rolo.ui.views.ContactImageView;

public class GroupViewHolder extends QuickActionHolder {
	/**
	 * The card containing a group item.
	 */
	public RoloCard card;
	/**
	 * Image view showing the group icon.
	 */
	ContactImageView groupProfileImage;

	/**
	 * A TextView showing the name of a group.
	 */
	public RoloTextView groupName;

	/**
	 * A TextView with the description of a group.
	 */
	public RoloTextView groupDescription;

	public GroupViewHolder(View itemView, int[] ordering) {
		super(itemView, ordering);

		card = (RoloCard) itemView.findViewById(R.id.card_view_layout);

		groupName = (RoloTextView) itemView.findViewById(R.id.group_name);
		groupDescription = (RoloTextView) itemView.findViewById(R.id.group_description);
		groupProfileImage = (ContactImageView) itemView.findViewById(R.id.group_profile_image);
	}

	/**
	 * Always hides avatarImage and shows avatarLayout, so no photo from a recycled row remains.
	 * The icon is R.drawable.group_sms with null text. badgeView becomes INVISIBLE, which still
	 * keeps its space.
	 */
	private void bindGroupImage(Context appContext) {
		groupProfileImage.avatarImage.setVisibility(View.GONE);
		groupProfileImage.avatarLayout.setVisibility(View.VISIBLE);

		AvatarHelper.setAvatarWithIcon(appContext, groupProfileImage.avatarLayout, groupProfileImage.avatarInitial, null, R.drawable.group_sms);
		groupProfileImage.badgeView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only sets the lock; nothing in this class clears it, so a recycled holder stays locked
	 * unless a caller unlocks swipeLayout.
	 */
	public void lockDrag() {
		swipeLayout.setLockDrag(true);
	}

	/**
	 * contactGroup must be non-null, since its title and notes fields are read directly.
	 */
	public void bindGroup(ContactGroup contactGroup) {
		groupName.setText(contactGroup.title);
		groupDescription.setText(contactGroup.notes);
		final Context appContext = ApplicationNekt.getAppContext();

		bindGroupImage(appContext);
	}
}
