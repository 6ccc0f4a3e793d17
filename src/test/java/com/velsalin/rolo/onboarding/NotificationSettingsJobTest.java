package com.velsalin.rolo.onboarding;

import static com.velsalin.rolo.backup.SettingsRows.clickRow;
import static com.velsalin.rolo.backup.SettingsRows.open;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calls.CallLogProvider;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityNotificationsSettings;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.activities.PopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Notification settings and the missed-call notification's actions: the tone picked in the
 * notifications settings (opened from the settings list) shows its name; "call back" on a missed-call
 * notification calls the number, takes the notification away and marks the missed calls seen.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsJobTest {

    @Test
    public void thePickedToneShowsItsName() throws Exception {
        ActivityNotificationsSettings settings = open(ActivityNotificationsSettings.class,
                clickRow(settingsFromHome(), R.string.settings_notifications));
        // A tone file on the phone, which the media player can open.
        Uri picked = Uri.parse("file:///system/media/audio/notifications/Tinkerbell.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, picked), new ShadowMediaPlayer.MediaInfo());

        settings.findViewById(R.id.notification_container).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));

        assertEquals(picked.toString(), AppPreferences.getString("KEY_RINGTONE_SOUND_URI"));
        final TextView tone = (TextView) settings.findViewById(R.id.notifications_tone_view).findViewById(R.id.content);
        waitFor(() -> "Tinkerbell.ogg".equals(tone.getText().toString()));
    }

    @Test
    public void callingBackFromTheMissedCallNotificationMarksTheCallsSeen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/.Listener");
        AppPreferences.setSystemSetup(104);
        CallLogProvider callLog = CallLogProvider.install();
        // The phone's call log flags each call not yet seen (Android's NEW column).
        Field db = CallLogProvider.class.getDeclaredField("db");
        db.setAccessible(true);
        ((SQLiteDatabase) db.get(callLog)).execSQL("ALTER TABLE calls ADD COLUMN new INTEGER DEFAULT 1");

        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Robolectric.buildActivity(HomeActivityNew.class).setup();
        waitFor(() -> ContactCache.getInstance().isInitialized());
        NotificationUtils.initMissedCallClearTime();
        Thread.sleep(50);
        callLog.addCall("4155550101", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 10, 0);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(101) != null);
        Notification missed = shadowOf(nm).getNotification(101);

        Intent callBack = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
        assertEquals(PopupActivity.class.getName(), callBack.getComponent().getClassName());
        final PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, callBack).setup().get();
        Intent call = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4155550101", call.getDataString());
        assertNull(shadowOf(nm).getNotification(101));
        waitFor(popup::isFinishing);
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NEW},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
