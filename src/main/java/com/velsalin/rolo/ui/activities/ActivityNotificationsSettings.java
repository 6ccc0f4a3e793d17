/*
 * Builds the notification settings screen from three sections: missed-call notification access,
 * notification tone and vibration. Each section is inflated into one container and bound to values
 * in AppPreferences. onReload fixes the section order, addSection inflates and binds each section,
 * and each toggle writes its preference back as soon as it changes. The tone name is resolved off
 * the main thread by a BackgroundTask whose result reaches onRingtoneLoaded through callback, so
 * callback must be created in onCreate before onReload binds the tone section. Returning from the
 * ringtone picker or from system settings rebinds the affected section so it shows the new state.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityNotificationsSettings extends SyncResultActivity {

    /**
     * The section ids are final compile-time constants so they can serve as case labels in
     * addSection; they only need to be distinct.
     */
    private final int cardSectionId = 112;
    private final int toneSectionId = 114;
    private final int vibrateSectionId = 116;
    private LinearLayout container;
    /**
     * Ordered list of section ids. The index passed to addSection is a position in this list, and
     * this order is the order of the views on screen.
     */
    private ArrayList<Integer> sections = new ArrayList<>();
    private RoloTextView toneNameView;
    private ValueCallback callback;

    /**
     * Clears the container before re-adding, so repeated calls do not stack duplicate sections.
     */
    private void onReload() {
        sections = new ArrayList<>();
        sections.add(cardSectionId);
        sections.add(toneSectionId);
        sections.add(vibrateSectionId);
        container.removeAllViews();
        for (int i = 0; i < sections.size(); i++) {
            addSection(i);
        }
    }

    /**
     * Task 728 turns the ringtone Uri into a display name and delivers it to onRingtoneLoaded,
     * which replaces the placeholder set by bindToneView.
     */
    @SuppressWarnings("unchecked")
    private void loadRingtoneName(Uri uri) {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), callback, uri, 728);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Vibration defaults to off when the preference has never been written. The listener is
     * attached after setChecked, so the initial state is not written back.
     */
    private void bindVibrateView(View view) {
        TextView headerText = (TextView) view.findViewById(R.id.header_text);
        headerText.setText(getString(R.string.notification_vibrate_text));
        SwitchCompat toggle = (SwitchCompat) view.findViewById(R.id.tagSwitch);
        boolean vibrateEnabled = AppPreferences.getBoolean("KEY_IS_VIBRATE_ENABLED", false);
        toggle.setChecked(vibrateEnabled);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.putBoolean("KEY_IS_VIBRATE_ENABLED", isChecked);
            }
        });
    }

    /**
     * Starts task 248 with this activity as context, no callback and no parameter. It is started
     * only from the first missed-call redirect handled in onCreate.
     */
    private void isInstallIdPopupShown() {
        BackgroundTask mTask = new BackgroundTask(ActivityNotificationsSettings.this, null, null, 248);
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An unknown id leaves view null and adds nothing, so an id placed in sections without a
     * matching case is skipped.
     */
    private void addSection(int sectionIndex) {
        int sectionId = sections.get(sectionIndex);
        View view = null;
        switch (sectionId) {
            case cardSectionId: {
                view = LayoutInflater.from(ActivityNotificationsSettings.this).inflate(R.layout.notification_card_container, null);
                bindMissedCallView(view);
                break;
            }
            case toneSectionId: {
                view = LayoutInflater.from(ActivityNotificationsSettings.this).inflate(R.layout.notification_tone_container, null);
                bindToneView(view);
                break;
            }
            case vibrateSectionId: {
                view = LayoutInflater.from(ActivityNotificationsSettings.this).inflate(R.layout.switch_view_with_text, null);
                bindVibrateView(view);
                break;
            }
            default:
                break;
        }
        if (view != null) {
            container.addView(view);
        }
    }

    /**
     * Binds the missed-call card. When the app holds notification listener access, missed-call
     * notifications are forced on and the row is dimmed and locked. Otherwise the stored choice,
     * defaulting to on, is shown and can be changed. Called again from onPostResume, so the card
     * reflects access granted or revoked in system settings.
     */
    private void bindMissedCallView(View view) {
        View.OnClickListener onClickListener;
        final SwitchCompat missedCallToggle = (SwitchCompat) view.findViewById(R.id.missed_call_toggle);
        View openNotificationSettingsView = view.findViewById(R.id.notification_settings_allow_access_container);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationUtils.openNotificationAccessSettings();
                // If access is still off right after the settings screen is requested, a
                // main-looper handler waits 300 ms and then sends message 10, which
                // DelayedAccessHandler turns into openTransparentActivity.
                if (!NotificationUtils.isNotificationListenerEnabled()) {
                    final DelayedAccessHandler handler = new DelayedAccessHandler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(10);
                        }
                    }, 300);
                }
            }
        };
        openNotificationSettingsView.setOnClickListener(onClickListener);
        View missedCallContainer = view.findViewById(R.id.notification_settings_missed_call_container);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row flips the switch, which fires the checked-change
                // listener and stores the new value.
                missedCallToggle.setChecked(!missedCallToggle.isChecked());
            }
        };
        missedCallContainer.setOnClickListener(onClickListener);
        boolean isNotificationAccessEnabled = NotificationUtils.isNotificationListenerEnabled();
        if (isNotificationAccessEnabled) {
            // Granted access overrides any earlier user choice and stores true.
            AppPreferences.putBoolean("MISSED_CALL_NOTIFICATION", true);
            missedCallToggle.setChecked(true);
            missedCallContainer.setAlpha(0.4f);
            missedCallContainer.setEnabled(false);
            missedCallToggle.setClickable(false);
        }
        else {
            missedCallContainer.setAlpha(1.0f);
            missedCallContainer.setEnabled(true);
            missedCallToggle.setClickable(true);
            boolean isMissedCallNotificationEnabled = AppPreferences.getBoolean("MISSED_CALL_NOTIFICATION", true);
            missedCallToggle.setChecked(isMissedCallNotificationEnabled);
        }
        // Attached after the initial setChecked, so the first bind does not write back. On a
        // rebind, the listener from the earlier bind is still attached and writes back the value
        // just set.
        missedCallToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.putBoolean("MISSED_CALL_NOTIFICATION", isChecked);
            }
        });
    }

    /**
     * Shows the name of the stored KEY_RINGTONE_SOUND_URI tone and opens the system ringtone
     * picker on tap. A stored "None" or the localized none string is shown directly. Any other
     * stored value starts loadRingtoneName, and so does no value at all, using the system default
     * notification sound. In both cases "None" shows until the name arrives. Example: with nothing
     * stored, the default notification Uri is looked up and its name replaces "None".
     */
    private void bindToneView(View view) {
        Uri defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        String value = AppPreferences.getString("KEY_RINGTONE_SOUND_URI");
        String defaultName = "None";
        if (!Utilities.isEmpty(value)) {
            Uri ringtoneUri = Uri.parse(value);
            // Matching is case-insensitive, against both the literal "None" that onActivityResult
            // stores and the localized string.
            if (value.equalsIgnoreCase("None") || value.equalsIgnoreCase(getString(R.string.notification_tone_none))) {
                defaultName = getString(R.string.notification_tone_none);
            }
            else {
                loadRingtoneName(ringtoneUri);
            }
        }
        else {
            loadRingtoneName(defaultUri);
        }
        toneNameView = (RoloTextView) view.findViewById(R.id.content);
        toneNameView.setText(defaultName);
        View toneView = view.findViewById(R.id.notification_container);
        toneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tune = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                tune.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                tune.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                tune.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                tune.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                tune.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_tone_section_heading));
                // Passing the current choice lets the picker preselect it; with nothing stored,
                // the system default notification sound is preselected.
                if (!Utilities.isEmpty(AppPreferences.getString("KEY_RINGTONE_SOUND_URI"))) {
                    tune.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(AppPreferences.getString("KEY_RINGTONE_SOUND_URI")));
                }
                else {
                    tune.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                // Without an app that handles the picker action, startActivityForResult throws
                // ActivityNotFoundException. It is caught and logged here, and the tap does
                // nothing.
                try {
                    startActivityForResult(tune, 101);
                }
                catch (Exception what) {
                    Utilities.log(5, "Can't open ACTION_RINGTONE_PICKER");
                }
            }
        });
    }

    /**
     * Receives every result delivered through callback, but only task 728 is handled. toneNameView
     * is null until bindToneView has run.
     */
    public void onRingtoneLoaded(Object result, int taskId) {
        switch (taskId) {
            case 728: {
                if (null != toneNameView) {
                    // The 728 result must be a String, or this cast throws.
                    String name = (String) result;
                    toneNameView.setText(name);
                    Utilities.log(5, "Ringtone name = " + result);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so a cancelled picker leaves the stored tone unchanged.
        if (resultCode != -1) {
            return;
        }
        if (requestCode == 101) {
            // A null picked Uri means silent was chosen. It is stored as the literal "None" that
            // bindToneView recognises.
            Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (null != uri) {
                AppPreferences.putString("KEY_RINGTONE_SOUND_URI", uri.toString());
                AnalyticsTracker.getInstance().trackEvent("notification_tone_changed");
            }
            else {
                Utilities.log(5, "Selected Ringtone is NONE");
                AppPreferences.putString("KEY_RINGTONE_SOUND_URI", "None");
            }
            // Rebinding reloads the tone name from the value just stored. This requires the tone
            // section's root view to carry the notifications_tone_view id.
            View view = findViewById(R.id.notifications_tone_view);
            bindToneView(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        callback = new ValueCallback() {
            @Override
            public void onResult(Object value, int taskId) {
                onRingtoneLoaded(value, taskId);
            }
        };
        // Subtype 205 marks the first redirection from the missed-call notification. In that case
        // the activity records the redirect, starts task 248 and removes notification 101.
        if (getIntent() != null) {
            int notificationSubtype = getIntent().getIntExtra("notification_subtype", -1);
            if (notificationSubtype == 205) {
                Utilities.log(5, "Missed call first time redirection to notifications settings.");
                AppPreferences.putBoolean("KEY_MISSED_CALL_REDIRECTED_TO_SETTINGS", true);
                isInstallIdPopupShown();
                NotificationBuilder.getInstance().cancelNotification(101);
            }
        }
        // container must be set before onReload, which clears and fills it.
        container = (LinearLayout) findViewById(R.id.notifications_settings_content_layout);
        onReload();
    }

    /**
     * onPostResume also runs after returning from system notification access settings, so the card
     * is rebound with the current access state. This requires the card's root view to carry the
     * notifications_card_view id.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        View view = findViewById(R.id.notifications_card_view);
        bindMissedCallView(view);
    }

    /**
     * Static, so it keeps no reference to the activity. It is bound to the main looper, so
     * handleMessage runs on the UI thread whichever thread creates it. Message 10 is the only one
     * acted on.
     */
    private static class DelayedAccessHandler extends Handler {
        private DelayedAccessHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: {
                    NotificationUtils.openTransparentActivity();
                }
            }
        }
    }

}
