/*
 * Holds and binds the views of a help-request card: avatar, name and subtitle, question text,
 * response-count line, update time, and a call-to-action section with a divider. Each binding
 * method sets its own views independently. bindIncomingRequest fills name and subtitle only when
 * the request has a title, and isMissingData lets a caller decide whether to call hideCard.
 * showCta and hideCta switch the section and divider together, while showAction shows only the
 * divider.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.themes.customviews.RoloDivider;
import com.velsalin.rolo.themes.customviews.RoloLinearCard;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

class HelpCardViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Usually the card containing a connection view item.
	 */
	public RoloCard card;
	/**
	 * View at the top of a connection view item that shows profile information.
	 */
	public FrameLayout profileImageContainer;
	public RelativeLayout profileTileLayout;
	public TextView profileLetterTile;
	public ImageView profileImage;

	public ImageView srcImage;

	/**
	 * A TextView showing the name of a connection.
	 */
	public RoloTextView connectionName;

	/**
	 * A TextView with details about a connection.
	 */
	public RoloTextView connectionHintAlt;
	/**
	 * A TextView showing the subject (hint) of a Help Request conversation.
	 */
	public RoloTextView connectionHint;
	/**
	 * A TextView showing the Question associated with the Help Record.
	 */
	public RoloTextView qnText;
	/**
	 * respCount, ctaSection and ctaCardRespond are final, so each is assigned exactly once, in the
	 * constructor.
	 */
	public final RoloTextView respCount;
	public RoloTextView itsYourPostMsg;

	public RoloDivider divider;

	public RoloTextView updatedTime;
	public final LinearLayout ctaSection;
	public final RoloLinearCard ctaCardRespond;

	public HelpCardViewHolder(View itemView) {
		super(itemView);

		card = (RoloCard) itemView.findViewById(R.id.conn_card_view);

		profileImageContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_container_top);
		profileTileLayout = (RelativeLayout) itemView.findViewById(R.id.profile_tile_layout);
		profileLetterTile = (TextView) itemView.findViewById(R.id.profile_letter_tile);
		profileImage = (ImageView) itemView.findViewById(R.id.profile_image);

		srcImage = (ImageView) itemView.findViewById(R.id.src_image);

		connectionName = (RoloTextView) itemView.findViewById(R.id.connection_name);
		// connectionHint and connectionHintAlt hold one shared view. setSubtitle writes through
		// connectionHintAlt, so the same text is what connectionHint shows.
		connectionHint = connectionHintAlt = (RoloTextView) itemView.findViewById(R.id.connection_hint);

		qnText = (RoloTextView) itemView.findViewById(R.id.qn_txt);

		divider = (RoloDivider) itemView.findViewById(R.id.divider);

		updatedTime = (RoloTextView) itemView.findViewById(R.id.conn_prof_updated_time);

		ctaSection = (LinearLayout) itemView.findViewById(R.id.call_to_action_section);
		itsYourPostMsg = (RoloTextView) itemView.findViewById(R.id.its_your_post_msg);

		respCount = (RoloTextView) itemView.findViewById(R.id.resp_count);

		ctaCardRespond = (RoloLinearCard) itemView.findViewById(R.id.cta_card_respond);
	}

	/**
	 * Takes the context from card, so string lookups and image loads here depend on card having
	 * been found.
	 */
	private Context context() {
		return card.getContext();
	}

	/**
	 * Reads getPrimaryContactInfo as [0] image URL and [1] name, and uses the name for both tile
	 * arguments. An empty URL clears and hides the image so a recycled card keeps no old photo.
	 */
	public void bindProfileDefaults() {
		String[] primaryContactNameAndImage = Utilities.getPrimaryContactInfo();
		String imageUrl = primaryContactNameAndImage[0];
		String primaryContactName = primaryContactNameAndImage[1];

		AvatarHelper.setAvatarSmall(context(), profileTileLayout, profileLetterTile, primaryContactName, primaryContactName);
		if (Utilities.isEmpty2(imageUrl)) {
			ImageUtils.clearImage(profileImage);
			profileImage.setVisibility(View.GONE);
		} else {
			int size = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
			ImageUtils.loadImageUncached(imageUrl, context(), profileImage, size, size);
			profileImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The singular string is used for any count below 2, including 0, and the plural string for 2
	 * and up. The timestamp part is added only when the count is above 0 and the time is non-null.
	 * For example, 3 with a time gives "3 <plural> <most-recent text> <relative date>)", while 0
	 * with a time gives "0 <singular>". Only the closing parenthesis is appended here.
	 */
	public void setResponseCount(int responseCount, Long mostRecentResponseTime) {
		String respStr;
		if (responseCount < 2) {
			respStr = context().getString(R.string.home_card_help_resp_cnt_singular);
		} else {
			respStr = context().getString(R.string.home_card_help_resp_cnt_plural);
		}

		String text = responseCount + " " + respStr;
		if (responseCount > 0 && mostRecentResponseTime != null) {
			String timestampStr = text + " " + context().getString(R.string.home_card_help_most_recent_resp_time) + " " + Utilities.formatRelativeDate(mostRecentResponseTime)
					+ ")";
			text = timestampStr;
		}
		respCount.setText(text);
	}

	/**
	 * contact must be non-null, since getTitle is called on it. The photo is loaded square at
	 * avatar_with_text_avatar_size pixels only when the URL is non-empty; otherwise it is cleared
	 * and hidden.
	 */
	public void bindConnection(ContactItem contact) {
		final Context appContext = context();

		final String mainContactProfileImageUrl = Utilities.getPhotoUrl(contact);
		final String mainContactName = contact.getTitle();

		AvatarHelper.setAvatarSmall(appContext, profileTileLayout, profileLetterTile, mainContactName, mainContactName);
		if (Utilities.isEmpty2(mainContactProfileImageUrl)) {
			ImageUtils.clearImage(profileImage);
			profileImage.setVisibility(View.GONE);
		} else {
			int imageSize = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
			ImageUtils.loadImageUncached(mainContactProfileImageUrl, appContext, profileImage, imageSize, imageSize);
			profileImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The Long is passed unchanged to formatRelativeDate; this method does not check it for null.
	 */
	public void setUpdatedTime(Long updatedTime) {
		this.updatedTime.setText(Utilities.formatRelativeDate(updatedTime));
	}

	public void setName(String connName) {
		connectionName.setText(connName);
	}

	public void setCardClickable(boolean clickable) {
		card.setClickable(clickable);
	}

	/**
	 * When the request or its title is null, this returns without touching the views, leaving
	 * whatever name and subtitle were set earlier. Otherwise the subtitle is the incoming-request
	 * title, replaced by the sent-question title when isSentQuestion is true.
	 */
	public void bindIncomingRequest(boolean isSentQuestion, ContactItem incomingRequest) {
		String connName = null;
		if (incomingRequest != null) {
			connName = incomingRequest.getTitle();
		}

		if (connName == null) {
			return;
		}

		String subTitleStr = context().getString(R.string.home_card_incoming_req_title);
		if (isSentQuestion) {
			subTitleStr = context().getString(R.string.card_sent_qn_title);
		}

		setName(connName);
		setSubtitle(subTitleStr);
	}

	/**
	 * Returns true when any link in the chain is null. The checks run left to right and stop at
	 * the first true, so each later check dereferences only values already known to be non-null.
	 */
	public boolean isMissingData(ParsedProfileInfo parsedProfileInfo, ContactItem incomingRequest) {
		return incomingRequest == null || parsedProfileInfo == null || parsedProfileInfo.getSummary() == null
				|| parsedProfileInfo.getSummary().getName() == null;
	}

	/**
	 * GONE removes the card from layout entirely. Nothing in this class makes the card visible
	 * again.
	 */
	public void hideCard() {
		card.setVisibility(View.GONE);
	}

	public void setSubtitle(String subTitle) {
		connectionHintAlt.setText(subTitle);
	}

	/**
	 * Shows only the divider and leaves ctaSection as it was, unlike showCta.
	 */
	public void showAction() {
		divider.setVisibility(View.VISIBLE);
	}

	public void setQnText(String qnText) {
		this.qnText.setText(qnText);
	}

	/**
	 * showCta and hideCta keep ctaSection and the divider in the same visibility state.
	 */
	public void showCta() {
		ctaSection.setVisibility(View.VISIBLE);
		divider.setVisibility(View.VISIBLE);
	}

	public void setQuestion(String question) {
		setQnText(question);
	}

	public void hideCta() {
		ctaSection.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);
	}
}
