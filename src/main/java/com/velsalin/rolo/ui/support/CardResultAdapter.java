/*
 * Feeds a RecyclerView a mixed list of business cards and ad holders. getItemViewType gives cards
 * the fixed type 207 and gives ads the value of their own getPosition; creation and binding handle
 * only 207 and 253. Each card row gets an avatar, a click action chosen by the card's state and a
 * retry button. updateCardStatus then maps the state (0 draft, 2 failed, 3 uploading, 4
 * processing, 5 and 6 processed) to texts, colors and progress widgets, first turning uploading or
 * processing cards into failed ones when there is no connection.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.businesscard.BusinessCardManager;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityAddContact;
import com.velsalin.rolo.ui.activities.ActivityVisitingCard;
import com.velsalin.rolo.ui.holders.NativeAdViewHolder;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CardResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Object> items;

	/**
	 * Passed to ad binding, and cast to ActivityVisitingCard when a draft row is tapped, so draft
	 * rows require a host of that type.
	 */
	private android.support.v4.app.FragmentActivity host = null;
	/**
	 * One upload value shared by every uploading row. It is cast to int, and a value of zero or
	 * below leaves the bar in the mode the layout gives it.
	 */
	public double progress;

	final int cardViewType = 207;

	public CardResultAdapter(android.support.v4.app.FragmentActivity host) {
		this.host = host;
	}

	/**
	 * Stores the card id on the host, then starts cropping the card's image. The position comes
	 * from the row tag set at bind time.
	 */
	private void openVisitingCard(int position) {
		BusinessCard bc = (BusinessCard) items.get(position);
		if (bc != null) {
			((ActivityVisitingCard) host).savedCardId = bc.getId();
			String filePath = bc.getImagePath();
			((ActivityVisitingCard) host).startCrop(filePath);
		}
	}

	/**
	 * Opens the contact editor for a processed card, passing a fixed origin code and the card's
	 * row id as extras.
	 */
	private void openAddContact(Context context, long rowid) {
		Intent int_addcontact = new Intent(context, ActivityAddContact.class);
		int_addcontact.putExtra("origin_screen", 303);
		int_addcontact.putExtra("card_row_id", rowid);
		context.startActivity(int_addcontact);
	}

	private void updateCardStatus(CardResultViewHolder holder, BusinessCard card) {
		Context ctx;
		ctx = holder.cardLayout.getContext();

		// Holders are recycled, so every status widget is hidden and the name color reset first.
		// Without this, a row could keep the spinner or button of the card it showed before.
		holder.statusImage.setVisibility(View.GONE);
		holder.statusButton.setVisibility(View.GONE);
		holder.statusProgress.setVisibility(View.GONE);
		holder.uploadProgress.setVisibility(View.GONE);
		holder.subText.setVisibility(View.GONE);
		holder.nameText.setTextColor(ThemeColorResolver.getInstance().resolveColor(
				"roloPrimaryTextColor", ctx.getTheme()));

		String errorRegenerate = ApplicationNekt.getAppContext().getResources().getString(R.string.card_status_network_error);
		String errorDescription = ApplicationNekt.getAppContext().getResources().getString(R.string.card_status_network_error_message);

		// An uploading or processing card (state 3 or 4) with no network is set to 2 on the card
		// object itself, with the network error texts. If the network is up but isConnectedForSync
		// is false, the description becomes the settings message instead. Example: a state-4 card
		// while offline becomes 2 and shows card_status_network_error. A card already in state 2
		// skips both branches and gets the processing error texts, or the upload message when
		// wasUploadFailed is true.
		if (Utilities.isNetworkConnected(ApplicationNekt.getAppContext()) == false
				&& card.getState() > 2 && card.getState() < 5) {
			card.setState(2);
		} else if (Utilities.isConnectedForSync() == false && card.getState() > 2
				&& card.getState() < 5) {
			card.setState(2);
			errorDescription = ApplicationNekt.getAppContext().getResources().getString(R.string.card_status_network_settings_error_message);
		} else if (card.getState() == 2) {
			errorRegenerate = ApplicationNekt.getAppContext().getResources().getString(R.string.card_status_processing_error);
			errorDescription = ApplicationNekt.getAppContext().getResources().getString(R.string.card_status_error_message_process);
			if (BusinessCardManager.getInstance().wasUploadFailed(card))
				errorDescription = ApplicationNekt.getAppContext().getResources().getString(R.string.card_status_error_message_upload);
		}

		switch (card.getState()) {

		case 0: // draft
			String draft = ApplicationNekt.getAppContext().getResources().getString(R.string.draft);
			holder.nameText.setText(draft);
			holder.nameText.setTextColor(ThemeColorResolver.getInstance().resolveColor(
					"error_color", ctx.getTheme()));
			String draftMsg = ApplicationNekt.getAppContext().getResources().getString(R.string.card_status_draft_message);
			holder.subText.setText(draftMsg);
			holder.subText.setVisibility(View.VISIBLE);
			break;
		case 2: // failed
			holder.nameText.setText(errorRegenerate);
			holder.nameText.setTextColor(ThemeColorResolver.getInstance().resolveColor(
					"error_color", ctx.getTheme()));
			holder.subText.setText(errorDescription);
			holder.statusButton.setVisibility(View.VISIBLE);
			holder.subText.setVisibility(View.VISIBLE);
			break;
		case 3: // uploading
			holder.nameText.setText(ApplicationNekt.getAppContext().getResources().getString(R.string.card_status_uploading));
			holder.nameText.setTextColor(ThemeColorResolver.getInstance().resolveColor(
					"roloTertiaryTextColor", ctx.getTheme()));
			holder.subText.setVisibility(View.GONE);
			holder.uploadProgress.setVisibility(View.VISIBLE);
			// Until a positive value arrives, the bar keeps its default mode; for example,
			// progress 42.7 sets a determinate bar at 42.
			if (progress > 0) {
				holder.uploadProgress.setIndeterminate(false);
				holder.uploadProgress.setProgress((int) progress);
			}
			break;
		case 4: // processing
			holder.nameText.setText(ApplicationNekt.getAppContext().getResources().getString(R.string.card_status_processing));
			holder.nameText.setTextColor(ThemeColorResolver.getInstance().resolveColor(
					"roloTertiaryTextColor", ctx.getTheme()));
			holder.subText.setVisibility(View.GONE);
			holder.statusProgress.setVisibility(View.VISIBLE);
			break;
		// Both 5 and 6 show the card's name, its company and the status icon. Any other state,
		// such as 1, leaves every status widget hidden.
		case 5:
		case 6: // processed
			holder.nameText.setText(card.getName());
			holder.subText.setText(card.getCompanyName());
			holder.statusImage.setVisibility(View.VISIBLE);
			holder.subText.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Binds the avatar, click target and retry button, and calls updateCardStatus last. That call
	 * may change the card's state, but the click listener has already been chosen from the state
	 * before it.
	 */
	public void bindCardRow(CardResultViewHolder holder, int position) {

		final BusinessCard card = (BusinessCard) items.get(position);
		AvatarHelper.setAvatarLetter(holder.avatarImage.getContext(),
				holder.profileTileLayout, holder.letterTile, card.getName(),
				String.valueOf(position));

		String path = card.getImagePath();
		// not yet fully synced: prefer the low resolution image from the cloud data
		if (card.getState() < 6) {
			// optString gives an empty string when the key is absent, which then hides the avatar.
			// A JSON error keeps the local image path.
			if (!Utilities.isEmpty2(card.getExtraData()))
				try {
					JSONObject cloudCardObject = new JSONObject(card.getExtraData());
					path = cloudCardObject.optString("low_resolution_image");
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}

		// The avatar shows only for a non-empty path to an existing file. Otherwise it is cleared
		// and hidden, so a recycled row does not keep the previous card's image.
		if (!Utilities.isEmpty2(path) && Utilities.isFileExist(path)) {
			ImageUtils.loadImageUncached(path,
					ApplicationNekt.getAppContext(),
					holder.avatarImage,
					Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
					Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
			holder.avatarImage.setVisibility(View.VISIBLE);
		} else {
			ImageUtils.clearImage(holder.avatarImage);
			holder.avatarImage.setVisibility(View.GONE);
		}

		// States 5 and above open the contact editor using the card id stored in the tag. Draft
		// cards open the crop flow using the row position. Other states get no listener, which
		// also removes one left by a recycled row.
		if (card.getState() >= 5) {
			holder.clickableLayout.setTag(card
					.getId());
			holder.clickableLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openAddContact(v.getContext(), (long) v.getTag());
						}
					});
		} else if (card.getState() == 0) {
			holder.clickableLayout.setTag(position);
			holder.clickableLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openVisitingCard((int) v.getTag());
						}
					});
		} else {
			holder.clickableLayout.setTag(null);
			holder.clickableLayout.setOnClickListener(null);
		}

		// Retry schedules the card with the flag true when sync is allowed and otherwise shows a
		// no-internet toast. The button is made visible only for failed cards.
		holder.statusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utilities.isConnectedForSync())
					RoloWorkScheduler.scheduleBusinessCard(card.getId(), true);
				else {
					Context context = ApplicationNekt.getAppContext();
					Utilities.showToast(context, context.getString(R.string.internet_not_available));
				}
			}
		});

		updateCardStatus(holder, card);
	}

	/**
	 * Keeps the caller's list reference without notifying the RecyclerView.
	 */
	public void setItems(ArrayList<Object> items) {
		this.items = items;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		int itemCount = 0;
		if (items != null) {
			itemCount = itemCount + items.size();
		}
		return itemCount;
	}

	@Override
	public int getItemViewType(int position) {
		// Assumes items is set and that every entry that is not a card is an AdHolder. The
		// holder's getPosition doubles as the view type, and only 253 is inflated and bound below.
		if (items.get(position) instanceof BusinessCard) {
			return cardViewType;
		} else {
			return ((AdHolder) items.get(position)).getPosition();
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Types other than 207 and 253 are left unbound.
		switch (getItemViewType(position)) {
		case cardViewType:
			bindCardRow((CardResultViewHolder) holder, position);
			break;
		case 253: // native custom ad
			AdHolder AdsHolder = (AdHolder) items.get(position);
			((NativeAdViewHolder) holder).bindAd(AdsHolder, host);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

		RecyclerView.ViewHolder viewHolder = null;
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View v;

		if (viewType == cardViewType) {
			v = inflater.inflate(R.layout.card_result_row, parent, false);
			viewHolder = new CardResultViewHolder(v);
		} else if (viewType == 253) {
			v = View.inflate(parent.getContext(),
					R.layout.vmax_custom_ad_layout, null);
			viewHolder = new NativeAdViewHolder(v);
		}
		return viewHolder;
	}

	/**
	 * Looks up the card row's views once per holder, so binding reuses them without further
	 * findViewById calls.
	 */
	public static class CardResultViewHolder extends RecyclerView.ViewHolder {

		private TextView nameText;
		private ImageView avatarImage;
		private RelativeLayout clickableLayout;
		private RoloButton statusButton;
		private ImageView statusImage;
		private TextView subText;
		private RelativeLayout cardLayout;
		private ProgressBar uploadProgress;
		private ProgressBar statusProgress;
		private RelativeLayout profileTileLayout;
		private TextView letterTile;

		public CardResultViewHolder(View itemView) {
			super(itemView);
			nameText = (TextView) itemView.findViewById(R.id.card_result_name);
			subText = (TextView) itemView
					.findViewById(R.id.card_result_subText);

			statusButton = (RoloButton) itemView
					.findViewById(R.id.cardStatusText);

			avatarImage = (ImageView) itemView
					.findViewById(R.id.card_result_image);

			statusImage = (ImageView) itemView
					.findViewById(R.id.cardStatusImage);

			profileTileLayout = (RelativeLayout) itemView
					.findViewById(R.id.profile_tile_layout);

			clickableLayout = (RelativeLayout) itemView
					.findViewById(R.id.clickable_layout);

			cardLayout = (RelativeLayout) itemView
					.findViewById(R.id.card_view);

			letterTile = (TextView) itemView
					.findViewById(R.id.profile_letter_tile);

			uploadProgress = (ProgressBar) itemView
					.findViewById(R.id.progressBarUpload);

			statusProgress = (ProgressBar) itemView
					.findViewById(R.id.cardStatusprogress);
		}
	}
}
