package com.velsalin.rolo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.calls.CallLogProvider;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The missed-call notification as the app raises it: with notification access given, the calls
 * missed since the app came to the front are notified when a call ends (Android's PHONE_STATE
 * broadcast to CallReceiver; an answered call is not counted); swiping the notification away
 * (its delete intent, to NotificationIntentReceiver) clears it, and those calls are not notified again.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallNotificationJobTest {

    @Test
    public void missedCallsAreNotifiedUntilSwipedAway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/.Listener");
        AppPreferences.setSystemSetup(104);
        CallLogProvider callLog = CallLogProvider.install();

        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Robolectric.buildActivity(HomeActivityNew.class).setup();
        waitFor(() -> ContactCache.getInstance().isInitialized());
        // What ForegroundDetector does as the app comes to the front (its one instance is bound to
        // the first test's Application, so it is called here).
        NotificationUtils.initMissedCallClearTime();
        assertTrue(AppPreferences.getLong("swipeClearMissedCallTime") > 0);
        Thread.sleep(50);
        long now = System.currentTimeMillis();
        callLog.addCall("4155550101", CallLog.Calls.MISSED_TYPE, now - 40, 0);
        callLog.addCall("4155550101", CallLog.Calls.MISSED_TYPE, now - 30, 0);
        callLog.addCall("2125550199", CallLog.Calls.MISSED_TYPE, now - 20, 0);
        callLog.addCall("2125550100", CallLog.Calls.INCOMING_TYPE, now - 10, 30);

        app.sendBroadcast(idle());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(101) != null);
        Notification missed = shadowOf(nm).getNotification(101);
        assertEquals("3 missed calls", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2125550199 and 4155550101", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        missed.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(101));
        assertTrue(AppPreferences.getLong("swipeClearMissedCallTime") >= now);

        app.sendBroadcast(idle());
        Thread.sleep(2600);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(101));
    }

    private static Intent idle() {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
