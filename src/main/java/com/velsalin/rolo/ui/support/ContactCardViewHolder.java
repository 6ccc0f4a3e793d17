/*
 * Holds and binds the views of a contact card row: avatar, name, response text, relative update
 * time, bottom divider, and an attachment panel showing a shared contact card. The constructor
 * looks up every view once, and the bind and set methods then fill them. The avatar methods set
 * the letter tile through AvatarHelper and load a photo only when a URL is present.
 * bindContactCard shows call and add-contact buttons, tagged with the HelpResponse, for responses
 * that are not the user's own, and hides them otherwise; it returns which case applied.
 * setAttachmentVisible restyles the attachment panel each time it is shown.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.themes.customviews.RoloDivider;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

class ContactCardViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Usually the card containing a connection view item.
	 */
	public RoloCard card;
	/**
	 * View at the top of a connection view item that shows profile information.
	 */
	public FrameLayout profileImageContainer;
	/**
	 * profileTileLayout and profileLetterTile carry the avatar set through AvatarHelper.
	 * profileImage is made visible only when a photo URL is non-empty and is set to GONE
	 * otherwise.
	 */
	public RelativeLayout profileTileLayout;
	public TextView profileLetterTile;
	public ImageView profileImage;
	public ImageView srcImage;
	/**
	 * A TextView showing the name of a connection.
	 */
	public RoloTextView connectionName;

	/**
	 * A TextView with details about a Contact Event.
	 */
	public RoloTextView responseText;

	public RoloDivider bottomDivider;
	public RoloTextView updatedTime;

	/**
	 * attachmentLayout wraps the contact-card attachment views below, and setAttachmentVisible
	 * toggles it as a whole.
	 */
	public LinearLayout attachmentLayout;

	// contact card attachment
	public TextView contactCardTitle;
	public RoloButton contactCardPrimaryButton;
	public RoloButton contactCardSecondaryButton;
	public RoloDivider contactCardDivider;
	public ImageView contactCardImage;
	public RelativeLayout contactCardHeader;

	public ContactCardViewHolder(View itemView) {
		super(itemView);

		card = (RoloCard) itemView.findViewById(R.id.conn_card_view);
		profileImageContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_container_top);
		profileTileLayout = (RelativeLayout) itemView.findViewById(R.id.profile_tile_layout);
		profileLetterTile = (TextView) itemView.findViewById(R.id.profile_letter_tile);
		profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
		srcImage = (ImageView) itemView.findViewById(R.id.src_image);
		connectionName = (RoloTextView) itemView.findViewById(R.id.connection_name);
		responseText = (RoloTextView) itemView.findViewById(R.id.response_text);
		bottomDivider = (RoloDivider) itemView.findViewById(R.id.bottom_divider);
		updatedTime = (RoloTextView) itemView.findViewById(R.id.conn_prof_updated_time);

		this.attachmentLayout = (LinearLayout) itemView.findViewById(R.id.attachment_layout);
		this.contactCardTitle = (TextView) itemView.findViewById(R.id.contact_card_title);
		this.contactCardPrimaryButton = (RoloButton) itemView.findViewById(R.id.contact_card_button1);
		this.contactCardSecondaryButton = (RoloButton) itemView.findViewById(R.id.contact_card_button2);
		this.contactCardDivider = (RoloDivider) itemView.findViewById(R.id.contact_card_divider);
		this.contactCardImage = (ImageView) itemView.findViewById(R.id.contact_card_profile_image);
		this.contactCardHeader = (RelativeLayout) itemView.findViewById(R.id.contact_card_header_layout);
	}

	/**
	 * Takes the context from card, so it relies on the constructor having found card. The avatar
	 * loads in bindDefaultAvatar and bindContact use this context, while the button labels use the
	 * application context.
	 */
	private Context context() {
		return card.getContext();
	}

	/**
	 * Utilities.getPrimaryContactInfo returns an array read as [0] image URL and [1] name. The
	 * name is passed as both name arguments to setAvatarSmall.
	 */
	public void bindDefaultAvatar() {
		final String[] primaryContactNameAndImage = Utilities.getPrimaryContactInfo();
		final String imageUrl = primaryContactNameAndImage[0];
		final String primaryContactName = primaryContactNameAndImage[1];

		AvatarHelper.setAvatarSmall(context(), profileTileLayout, profileLetterTile, primaryContactName, primaryContactName);
		// When the URL is empty, as judged by isEmpty2, the image is cleared before it is hidden.
		// This keeps a recycled row from holding the photo of its previous binding.
		if (Utilities.isEmpty2(imageUrl)) {
			ImageUtils.clearImage(profileImage);
			profileImage.setVisibility(View.GONE);
		}
		else {
			// The photo is requested as a square. Width and height are both the pixel value of
			// avatar_with_text_avatar_size.
			int size = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
			ImageUtils.loadImageUncached(imageUrl, context(), profileImage, size, size);
			profileImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null contact falls back to defaultTitle and leaves mainContactProfileImage null. For
	 * example, bindContact(null, "Team") sets the tile from "Team". A non-null contact uses its
	 * own title and photo URL instead.
	 */
	public void bindContact(ContactItem contact, String defaultTitle) {
		String mainContactName = defaultTitle;
		String mainContactProfileImage = null;
		if (contact != null) {
			mainContactProfileImage = Utilities.getPhotoUrl(contact);
			mainContactName = contact.getTitle();
		}

		final Context appContext = context();

		AvatarHelper.setAvatarSmall(appContext, profileTileLayout, profileLetterTile, mainContactName, mainContactName);
		if (Utilities.isEmpty2(mainContactProfileImage)) {
			ImageUtils.clearImage(profileImage);
			profileImage.setVisibility(View.GONE);
		}
		else {
			int size = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
			ImageUtils.loadImageUncached(mainContactProfileImage, appContext, profileImage, size, size);
			profileImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The Long is passed unchanged to formatRelativeDate; this method does not check it for null.
	 */
	public void setUpdatedTime(Long lastResponseTime) {
		updatedTime.setText(Utilities.formatRelativeDate(lastResponseTime));
	}

	public void setName(String name) {
		connectionName.setText(name);
	}

	/**
	 * Hiding uses GONE, not INVISIBLE, so a hidden panel takes no space. On show, the background
	 * is reset to the theme's tab drawable. For a light theme it is then replaced by plain white,
	 * because setBackgroundColor after setBackground overrides it. Hiding leaves the last
	 * background in place.
	 */
	public void setAttachmentVisible(boolean bool) {
		attachmentLayout.setVisibility(bool ? View.VISIBLE : View.GONE);
		if (bool) {
			final Context context = attachmentLayout.getContext();
			attachmentLayout.setBackground(ThemeHelper.getTabDrawable(context, context.getTheme()));
			if (ThemeHelper.isLightTheme()) {
				attachmentLayout.setBackgroundColor(Color.WHITE);
			}
		}
	}

	/**
	 * The title comes from helpResponse.getAttachment().getDisplayName(), so the response must
	 * carry an attachment. For the user's own response, the divider and both buttons are hidden
	 * and false is returned. Otherwise all three are shown, the button labels are set, and true is
	 * returned.
	 */
	public boolean bindContactCard(HelpResponse helpResponse) {
		contactCardImage.setImageResource(ThemeIconResources.getInstance().getIconIds(41)[0]);

		contactCardTitle.setText(helpResponse.getAttachment().getDisplayName());
		if (helpResponse.isMine()) {
			contactCardDivider.setVisibility(View.GONE);
			contactCardPrimaryButton.setVisibility(View.GONE);
			contactCardSecondaryButton.setVisibility(View.GONE);
			return false;
		}
		else {
			contactCardDivider.setVisibility(View.VISIBLE);
			((LinearLayout.LayoutParams) contactCardDivider.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
			contactCardPrimaryButton.setText(ApplicationNekt.getAppContext().getString(R.string.call));
			// Both buttons carry the same HelpResponse as their tag. A click handler can therefore
			// get the response from the clicked view without looking up a position.
			contactCardPrimaryButton.setTag(helpResponse);
			contactCardPrimaryButton.setVisibility(View.VISIBLE);
			contactCardSecondaryButton.setText(ApplicationNekt.getAppContext().getString(R.string.ctc_share_add_ctc));
			contactCardSecondaryButton.setTag(helpResponse);
			contactCardSecondaryButton.setVisibility(View.VISIBLE);
			return true;
		}
	}

	/**
	 * Only makes the divider visible, and nothing in this class hides bottomDivider. A recycled
	 * row keeps it shown unless a caller resets it.
	 */
	public void showDivider() {
		bottomDivider.setVisibility(View.VISIBLE);
	}

	public void setResponseText(String responseText) {
		this.responseText.setText(responseText);
	}
}
