/*
 * Hosts a ReminderListFragment with a contact's notes history. onCreate copies the intent extras
 * into fields, and each one left out keeps its default. onReload then packs those fields into the
 * fragment's arguments and places it in the container. viewMode is always 4, so the reload and the
 * toolbar's back action always run. When the screen was opened from the message view, it reports
 * RESULT_OK on leaving.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.fragments.ReminderListFragment;
import com.velsalin.rolo.ui.support.SmsScanController;
import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;

public class ActivityViewNotesHistory extends SyncResultActivity {

	/**
	 * Never changed after creation, so every viewMode == 4 check here is true.
	 */
	private int viewMode = 4;
	private String contactId = null;
	private ContactItem contact = null;
	private String selectedPhoneNumber = null;
	private boolean showFollowUps = false;
	private ReminderListFragment notesFragment = null;
	private boolean launchOrgViewFromNotif = false;
	private boolean orgViewLaunchFromMsgView = false;
	private String orgViewSmsClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_notes_history_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.actionbar_back);
		toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
		toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));

		// The toolbar arrow always finishes with RESULT_OK and an empty data intent, whatever the
		// launch source.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(viewMode == 4) {
					Intent data = new Intent();
					ActivityViewNotesHistory.this.setResult(Activity.RESULT_OK, data);
					ActivityViewNotesHistory.this.finish();
				}
			}
		});

		if(getIntent() != null) {
			// Each extra is copied only when present, so a missing one keeps the field's default,
			// for example showFollowUps stays false.
			Serializable cntId = getIntent().getSerializableExtra("contactId");
			if(cntId != null) {
				contactId = (String)cntId;
			}

			Parcelable cnt = getIntent().getParcelableExtra("contactObject");
			if(cnt != null) {
				contact = (ContactItem) cnt;
			}

			Serializable cntNum = getIntent().getSerializableExtra("selectedPhoneNumber");
			if(cntNum != null) {
				selectedPhoneNumber = (String)cntNum;
			}

			Serializable followUp = getIntent().getSerializableExtra("showFollowUps");
			if(followUp != null) {
				showFollowUps = (Boolean)followUp;
			}

			launchOrgViewFromNotif = getIntent().getBooleanExtra("launchOrgViewFromNotif", false);
			orgViewLaunchFromMsgView = getIntent().getBooleanExtra("orgViewLaunchFromMsgView", false);
			// The clicked SMS is read only for this launch path, so orgViewSmsClicked stays null
			// otherwise.
			if(orgViewLaunchFromMsgView) {
				orgViewSmsClicked = getIntent().getStringExtra("orgViewLaunchFromMsgViewSmsClicked");
			}

			boolean ezRemFeatureIntroFromNotif = getIntent().getBooleanExtra("ezRemFeatureIntroFromNotif", false);
			if(ezRemFeatureIntroFromNotif) {
				SmsScanController.reportAnalyticsEvent(2);
			}
		}

		// Runs after all extras are read, because the fragment arguments are built from these
		// fields.
		onReload();
		SmsScanController.resetNewBillsCount();
		AnalyticsTracker.getInstance().trackEventStub("View History notes");
	}

	private void onReload() {
		if(viewMode == 4) {
			// The fragment and its arguments are built once, so a second reload reuses the same
			// instance with its first arguments.
			if(notesFragment == null) {
				notesFragment = new ReminderListFragment();

				Bundle b = new Bundle();
				// The activity ID 7 and the copied extras are all passed under their own keys.
				b.putSerializable("activityID", 7);
				b.putSerializable("contactId", contactId);
				b.putParcelable("contactObject", contact);
				b.putSerializable("selectedPhoneNumber", selectedPhoneNumber);
				b.putSerializable("showFollowUps", showFollowUps);

				// Both org-view flags are added only when true, so the fragment sees them as
				// absent otherwise.
				if(launchOrgViewFromNotif) {
					b.putBoolean("launchOrgViewFromNotif", true);
				}

				if(orgViewLaunchFromMsgView) {
					b.putBoolean("orgViewLaunchFromMsgView", true);
					b.putString("orgViewLaunchFromMsgViewSmsClicked", orgViewSmsClicked);
				}

				notesFragment.setArguments(b);
			}

			// replace swaps out whatever fragment the container holds, so repeat calls do not
			// stack fragments.
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.view_notes_history_fragment_container, notesFragment)
			.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the references to the contact and fragment once the activity is destroyed.
		contact = null;
		notesFragment = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Only the message-view path gets RESULT_OK here; any other back press keeps whatever
		// result was already set.
		if(orgViewLaunchFromMsgView) {
			setResult(Activity.RESULT_OK);
		}
		super.onBackPressed();
	}
}
