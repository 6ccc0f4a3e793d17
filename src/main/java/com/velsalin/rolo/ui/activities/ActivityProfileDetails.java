/*
 * Hosts the profile detail fragment for a contact passed in the intent, and keeps one reference to
 * it across recreation. When opened from a notification it cancels that notification and starts a
 * background task for it. Back presses are held while the fragment shows a coach mark or is saving
 * a contact.
 */
package com.velsalin.rolo.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.LabelEntry;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.fragments.ProfileDetailFragment;
import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;

public class ActivityProfileDetails extends SyncResultActivity {

    /**
     * Parcelable "userData" read from the intent and passed on unchanged to the fragment
     * arguments.
     */
    private ContactItem userData;

    /**
     * Created on the first launch and looked up by container after recreation, so back handling
     * reads the live instance.
     */
    private ProfileDetailFragment profileOptionsFragment;
    public ResultCallback contactMergeHandler = null;
    /**
     * Mode 291 with a null callback, so no result comes back to this activity.
     */
    private void fetchProfileUpdate(String profileUUId){
        int currentMode;
        currentMode = 291;
        new BackgroundTask(
                this,
                null,
                profileUUId,
                currentMode
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
     /**
      * Wraps the id in a LabelEntry stamped with the current time and sends it as mode 290, with
      * no callback.
      */
     public void sendConnectionRequest(String user_number){
         int currentMode;
         LabelEntry labelEntry = new LabelEntry();
         labelEntry.setLabel(user_number);
         labelEntry.setTimestamp(System.currentTimeMillis());
         currentMode = 290;
         new BackgroundTask(
                 this,
                 null,
                 labelEntry,
                 currentMode
         ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onBackPressed() {
        // The coach mark is checked only once the app is initialized, and closing it uses up that
        // back press.
        if (ApplicationNekt.isInitialized) {
            if (profileOptionsFragment != null && profileOptionsFragment.coachMark != null) {
                profileOptionsFragment.coachMark.dismiss();
                return;
            }
        }
        //Wait till update is completed
        if (profileOptionsFragment != null && profileOptionsFragment.savingContact) {
            Utilities.log(5, "Till contact merge/delete didn't complete... So couldn't dismiss the Profile Activity");
            return;
        }

        // Exceptions from the default back handling are logged and swallowed.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            Utilities.log(5, "Exception while navigating back from contact screen: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_details_activity);

        userData = getIntent().getParcelableExtra("userData");
        Serializable rowPositionObject = getIntent().getSerializableExtra("rowPosition");
        String rowPosition;
        // Accepts a String or Integer extra: Integer 5 becomes "5", and a missing or other type
        // becomes "0".
        if (rowPositionObject instanceof String) {
            rowPosition = (String) rowPositionObject;
        } else if (rowPositionObject instanceof Integer) {
            rowPosition = String.valueOf((Integer) rowPositionObject);
        } else {
            rowPosition = String.valueOf(0);
        }

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // already holds it.
        if (savedInstanceState == null) {
            profileOptionsFragment = new ProfileDetailFragment();

            Bundle args = new Bundle();
            args.putParcelable("userData", userData);
            args.putSerializable("rowPosition", rowPosition);
            profileOptionsFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.profile_option_container, profileOptionsFragment)
                    .commit();
        } else {
            profileOptionsFragment = (ProfileDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.profile_option_container);
        }

        AnalyticsTracker.getInstance().trackEventStub("Profile Details");

        //If the activity is launched from a notification, cancel it
        //so that it does not show up in the tray
        int notifActionId = getIntent().getIntExtra("actionId",-1);
        // Action 802 cancels the accept notification and sends a connection request for its id;
        // 810 cancels the tagged notification and fetches the profile update. The default -1 does
        // neither.
        if(notifActionId==802){
            //Accept notification, cancel it
            String connectId = getIntent().getStringExtra("ConnectionConnectId");
            NotificationBuilder.getInstance().cancelAcceptNotification(connectId);
            sendConnectionRequest(connectId);
        }else if (notifActionId == 810){
            String profileUUId = getIntent().getStringExtra("ProfileUUId");
            NotificationBuilder.getInstance().cancelNotificationWithTag(profileUUId,
                    115);
            fetchProfileUpdate(profileUUId);
            AnalyticsTracker.getInstance().trackEvent("conn_open_prof_update_notif");
        }
    }

    /**
     * These lifecycle overrides only call super.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle out, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(out, outPersistentState);
    }
}
