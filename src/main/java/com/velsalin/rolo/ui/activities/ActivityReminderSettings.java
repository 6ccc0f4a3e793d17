package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.Utilities;

/**
 * Reminder settings: how a reminder's notification alerts (vibration and tone, the options
 * NotificationBuilder.applyVibrationAndRingtone reads). Opened from Settings and the
 * "app_reminder_settings" deep link.
 */
public class ActivityReminderSettings extends SyncResultActivity {

    private static final int REQUEST_TONE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        ActivityBlockListSettings.setContentWithBack(this, R.layout.activity_reminder_settings);

        SwitchCompat vibrateSwitch = (SwitchCompat) findViewById(R.id.reminder_vibrate_switch);
        vibrateSwitch.setChecked(AppPreferences.getBoolean("KEY_IS_VIBRATE_ENABLED", false));
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.putBoolean("KEY_IS_VIBRATE_ENABLED", isChecked);
            }
        });

        findViewById(R.id.reminder_tone_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTone();
            }
        });
        showToneName();
    }

    private void pickTone() {
        Intent tune = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        tune.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        tune.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        tune.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        tune.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_tone_section_heading));
        tune.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentToneUri());
        try {
            startActivityForResult(tune, REQUEST_TONE);
        } catch (Exception e) {
            Utilities.log(5, "Can't open ACTION_RINGTONE_PICKER");
        }
    }

    /** The tone chosen ("None" means silent, nothing stored means the system's notification sound). */
    private Uri currentToneUri() {
        String value = AppPreferences.getString("KEY_RINGTONE_SOUND_URI");
        if (Utilities.isEmpty(value))
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        return "None".equalsIgnoreCase(value) ? null : Uri.parse(value);
    }

    private void showToneName() {
        Uri uri = currentToneUri();
        String name = getString(R.string.notification_tone_none);
        if (uri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone != null)
                name = ringtone.getTitle(this);
        }
        ((TextView) findViewById(R.id.reminder_tone_name)).setText(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TONE || resultCode != RESULT_OK || data == null)
            return;
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        AppPreferences.putString("KEY_RINGTONE_SOUND_URI", uri == null ? "None" : uri.toString());
        showToneName();
    }
}
