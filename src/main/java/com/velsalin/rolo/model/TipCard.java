/*
 * A tip card whose type, 1 to 5, selects its title, icon, button texts, analytics key and target
 * activity. The three-argument constructor fills these through setupContent. launch and dismiss
 * both log the action, send an analytics event named from the key, and report trackId to
 * TipManager; launch also opens the target activity.
 */
package com.velsalin.rolo.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.activities.ActivityBackUp;
import com.velsalin.rolo.ui.activities.ActivityInviteToRolo;
import com.velsalin.rolo.ui.activities.ActivityThemeSettings;
import com.velsalin.rolo.ui.activities.CoachActivity;

public class TipCard {

	int id;
	int type;
	int trackId;
	
	private String title;
	private String key;
	int iconRes;
	private String primaryButton;
	private String dismissButton;

	/**
	 * Sets only id. setupContent does not run, so type stays 0, trackId stays 0, and title, key
	 * and button texts stay null.
	 */
	public TipCard(int id) {
		this.id = id;
	}

	public TipCard(int id, int type, int trackId) {
		this.id = id;
		this.type = type;
		this.trackId = trackId;
		setupContent();
	}

	private void setupContent() {
		Context c = ApplicationNekt.getAppContext();
		String leran = c.getString(R.string.tip_btn_learn);
		String yes = c.getString(R.string.tip_btn_yes);
		String dismiss = c.getString(R.string.tip_btn_dismiss);
			// Types 1, 4 and 5 use the "learn" button text and types 2 and 3 use "yes". Every type
			// from 2 to 5 uses the gift icon. Any other type gets the key "UNKNOWN", empty texts
			// and icon 0.
			switch (type) {
			case 1:
				key = "PRO_TIP";
				this.title = c.getString(R.string.tip_protip);
				this.iconRes = R.drawable.tips_bulb;
				this.primaryButton = leran;
				this.dismissButton = dismiss;
				break;
			case 2:
				key = "TRY_THEMES";
				this.title = c.getString(R.string.tip_try_themes);
				this.iconRes = R.drawable.tip_icon_gift_avatar;
				this.primaryButton = yes;
				this.dismissButton = dismiss;
				break;
			case 3:
				key = "SETUP_BKUP";
				this.title = c.getString(R.string.tip_set_bkup);
				this.iconRes = R.drawable.tip_icon_gift_avatar;
				this.primaryButton = yes;
				this.dismissButton = dismiss;
				break;
			case 4:
				key = "INV_MORE";
				this.title = c.getString(R.string.tip_inv_and_earn);
				this.iconRes = R.drawable.tip_icon_gift_avatar;
				this.primaryButton = leran;
				this.dismissButton = dismiss;
				break;
			case 5:
				key = "BLOCK_AD";
				this.title = c.getString(R.string.tip_block_ads);
				this.iconRes = R.drawable.tip_icon_gift_avatar;
				this.primaryButton = leran;
				this.dismissButton = dismiss;
				break;
				
			default:
				key = "UNKNOWN";
				this.title = "";
				this.iconRes = 0;
				this.primaryButton = "";
				this.dismissButton = "";
				break;
			}
	}
	
	private Intent buildIntent() {
		Intent intent = new Intent();
		// Types 4 and 5 open the same invite activity with view type 1, and type 1 opens the coach
		// activity with coachId 1001. Any other type returns an intent with no target class.
		switch (type) {
			case 1:
				intent.setClass(ApplicationNekt.getAppContext(), CoachActivity.class);
				intent.putExtra("coachId", 1001);
				break;
			case 2:
				intent.setClass(ApplicationNekt.getAppContext(), ActivityThemeSettings.class);
				break;
			case 3:
				intent.setClass(ApplicationNekt.getAppContext(), ActivityBackUp.class);
				break;
			case 4:
			case 5:
				intent.setClass(ApplicationNekt.getAppContext(), ActivityInviteToRolo.class);
				intent.putExtra("INTENT_VIEW_TYPE_TO_DISPLAY", 1);
				break;
			default:
				break;
		}
		return intent;
	}
	
	public int getId() {
		return id;
	}
	
	public void launch(Fragment fragment) {
		
		// The click is logged and tracked before the intent is built.
		TipManager.getInstance().logTip("Clicked Tip: " + getTitle());
		AnalyticsTracker.getInstance().trackEvent("CLICKED_TIP_" + key);
		
		Intent intent = buildIntent();
		if(intent == null) {
			return;
		}
		// TipManager is told about the tip before the activity starts. The fragment must be
		// attached, because getActivity is used to turn off the transition animation.
		TipManager.getInstance().onEvent(trackId);
		fragment.startActivity(intent);
		fragment.getActivity().overridePendingTransition(0, 0);
		
	}

	public int getType() {
		return this.type;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public int getIconRes() {
		return this.iconRes;
	}
	public String getPrimaryButton() {
		return this.primaryButton;
	}
	public String getDismissButton() {
		return this.dismissButton;
	}
	public boolean isProTip() {
		TipManager.getInstance();
		return this.type == 1;
	}
	/**
	 * The same three steps as launch, but with dismissal texts and no activity started.
	 */
	public void dismiss() {
		TipManager.getInstance().logTip("Dismissed Tip: " + getTitle());
		AnalyticsTracker.getInstance().trackEvent("DISMISSED_TIP_" + key);
		TipManager.getInstance().onEvent(this.trackId);
	}

}
