/*
 * Holds an intro card that is shown until the user dismisses it. bind checks HomeFeedManager's
 * seen flag. While the intro is unseen, it shows the card with a pluralized connection count taken
 * from the list entry's payload and wires the OK button to mark the intro seen and hide the card.
 * Once seen, it hides the card and detaches the listener. bind returns whether the card is shown.
 */
package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.homefeed.HomeFeedManager;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.themes.customviews.RoloEditText;
import com.velsalin.rolo.themes.customviews.RoloTextView;

class IntroCardViewHolder extends RecyclerView.ViewHolder {
	public RelativeLayout selfProfileTileLayout;
	public TextView selfProfileLetterTile;
	public ImageView selfProfileImage;
	public RoloEditText questionInput;
	public RoloCard introCardRoot;
	public RoloTextView totalConnText;
	public RoloButton okButton;

	public IntroCardViewHolder(View itemView) {
		super(itemView);
		selfProfileTileLayout = (RelativeLayout) itemView.findViewById(R.id.self_profile_tile_layout);
		selfProfileLetterTile = (TextView) itemView.findViewById(R.id.self_profile_letter_tile);
		selfProfileImage = (ImageView) itemView.findViewById(R.id.self_profile_image);
		questionInput = (RoloEditText) itemView.findViewById(R.id.question);
		introCardRoot = (RoloCard) itemView.findViewById(R.id.intro_card_root);
		totalConnText = (RoloTextView) itemView.findViewById(R.id.tot_conn_txt);
		okButton = (RoloButton) itemView.findViewById(R.id.ok);
	}

	/**
	 * The click listener is cleared along with hiding, so a hidden or recycled card keeps no OK
	 * handler.
	 */
	public void hideIntro() {
		okButton.setOnClickListener(null);
		introCardRoot.setVisibility(View.GONE);
	}

	public void showIntro(int connCount) {
		introCardRoot.setVisibility(View.VISIBLE);
		// connCount serves both to pick the plural form and as its format argument. In English,
		// for example, 1 selects the one form and 5 the other form, each formatted with the
		// number.
		totalConnText.setText(ApplicationNekt.getAppContext().getResources().getQuantityString(R.plurals.conn_intro_header, connCount, connCount));

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Marks the intro seen before hiding it, so every later bind takes the hide
				// branch.
				HomeFeedManager.getInstance().markConnHelpIntroSeen();
				hideIntro();
			}
		});
	}

	/**
	 * The payload must be an Integer. Any other type throws ClassCastException, and a null payload
	 * throws NullPointerException when it is unboxed for showIntro.
	 */
	public boolean bind(ListEntry listEntry) {
		boolean seen = HomeFeedManager.getInstance().isConnHelpIntroSeen();

		if(!seen) {
			showIntro((Integer) listEntry.getPayload());
			return true;
		} else {
			hideIntro();
			return false;
		}
	}
}
