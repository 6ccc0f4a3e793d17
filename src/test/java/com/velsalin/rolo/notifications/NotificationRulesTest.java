package com.velsalin.rolo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.telephony.TelephonyManager;

import com.velsalin.rolo.Notifications.NotificationIntentReceiver;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calls.CallLogProvider;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.NotificationDao;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityNotificationsSettings;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.support.NotificationPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rules the notifications rest on: without notification access the first missed-call
 * notification leads to the notification settings, where missed-call notifications can be turned
 * off (then none is raised); NotificationIntentReceiver ignores an intent without extras and marks
 * a swiped-away card as cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    @Test
    public void firstMissedCallLeadsToSettingsWhereTheNotificationIsTurnedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        AppPreferences.setSystemSetup(104);
        CallLogProvider callLog = CallLogProvider.install();
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Robolectric.buildActivity(HomeActivityNew.class).setup();
        waitFor(() -> ContactCache.getInstance().isInitialized());
        // An earlier missed-call notification swiped away: missed calls count from now.
        app.sendBroadcast(new Intent(app, NotificationIntentReceiver.class)
                .putExtra("notification_type_msg", 101).putExtra("intent_notification", 1005));
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
        callLog.addCall("4155550101", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 5, 0);

        app.sendBroadcast(idle());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Thread.sleep(2500); // the call's end is handled 2 s later (the contact cache, loading, may notify first)
        waitFor(() -> shadowOf(nm).getNotification(101) != null);
        Notification missed = shadowOf(nm).getNotification(101);
        assertEquals("Missed call from 4155550101", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent open = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals(ActivityNotificationsSettings.class.getName(), open.getComponent().getClassName());
        ActivityNotificationsSettings settings = Robolectric.buildActivity(ActivityNotificationsSettings.class, open).setup().get();
        assertTrue(AppPreferences.getBoolean("KEY_MISSED_CALL_REDIRECTED_TO_SETTINGS"));
        assertNull(shadowOf(nm).getNotification(101));
        settings.findViewById(R.id.notification_settings_missed_call_container).performClick();
        assertFalse(AppPreferences.getBoolean("MISSED_CALL_NOTIFICATION", true));

        callLog.addCall("2125550199", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis(), 0);
        app.sendBroadcast(idle());
        Thread.sleep(2600);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(101));
    }

    @Test
    public void receiverIgnoresEmptyIntentsAndClearsASwipedCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationPayload card = new NotificationPayload();
        card.setVersion(106);
        card.setType(103);
        card.setCode(1);
        card.setTitle("Rolo tips");
        card.setRawJson("{\"nt\":\"Rolo tips\",\"nm\":\"Choose your tone\"}");
        long id = NotificationDao.getInstance().saveNotification(card);
        assertEquals(1, NotificationDao.getInstance().countActive());

        app.sendBroadcast(new Intent(app, NotificationIntentReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(1, NotificationDao.getInstance().countActive());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).getNotification((int) id).deleteIntent.send();
        ShadowLooper.idleMainLooper();
        waitFor(() -> NotificationDao.getInstance().countActive() == 0);
        assertEquals(1, NotificationDao.getInstance().getNotifications().size());
    }

    private static Intent idle() {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
