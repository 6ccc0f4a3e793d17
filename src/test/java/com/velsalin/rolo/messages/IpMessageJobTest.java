package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts2.db2;
import com.velsalin.rolo.ipmsg.IPMsgAlarmReceiver;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.activities.PopupActivity;
import com.velsalin.rolo.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * An IP message (as the send dialog queues it for a Rolo contact) is kept in the app's message
 * store by WorkerIPMessageService and listed on the messages tab as a Rolo thread; the server
 * does not take it (the contact has no known id here), so when its delivery time (the remote
 * config's ipMsgTimeout, a minute by default) is up IPMsgAlarmReceiver sends the text as an SMS
 * instead and marks it failed. Calling a number back from the Rolo messages notification marks the
 * messages received from it read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsService.class)
public class IpMessageJobTest {

    @Test
    public void undeliveredIpMessageFallsBackToSms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        AppPreferences.putString("userid", "u1");
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        TelephonyProvider.install();

        long queued = System.currentTimeMillis();
        IpMsgManager.getInstance().enqueueIpMsg("uuid-ben", "Are you coming?", "+1 415 555 0101");
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 600 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
        ShadowAlarmManager.ScheduledAlarm timeout = alarms.getNextScheduledAlarm();
        assertNotNull(timeout);
        assertTrue(timeout.getTriggerAtMs() >= queued + 60000);
        assertTrue(timeout.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        ArrayList<MessageRecord> rows = MessagesTabJobTest.conversations(MessagesTabJobTest.openMessagesTab(home));
        assertEquals(1, rows.size());
        assertEquals(444, rows.get(0).getKind());
        assertEquals("Are you coming?", rows.get(0).getBody());

        app.sendBroadcast(Shadows.shadowOf(timeout.operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        ShadowSmsManager.TextMultipartParams sent = Shadows.shadowOf(SmsManager.getSmsManagerForSubscriptionId(
                SmsManager.getDefaultSmsSubscriptionId())).getLastSentMultipartTextMessageParams();
        assertEquals("14155550101", sent.getDestinationAddress());
        assertEquals("Are you coming?", String.join("", sent.getParts()));
        String messageId = Shadows.shadowOf(timeout.operation).getSavedIntent().getStringExtra("intent_ip_msg_id");
        assertEquals(40, com.velsalin.rolo.contacts2.db2.getInstance().getMessage(messageId).getStatus());
        assertEquals(IPMsgAlarmReceiver.class.getName(),
                Shadows.shadowOf(timeout.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void callingBackFromTheNotificationReadsThatNumbersMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        AppPreferences.putString("userid", "u1");
        TelephonyProvider.install();
        // two Rolo messages came in (kept as the push service keeps them), from Dev and from Chen
        received("m1", "+16505550123", "Call me when you are free");
        received("m2", "+12125550199", "Lunch tomorrow?");

        // CALL on the Rolo messages notification, as NotificationBuilder.showIpMessages sets it up
        Intent callBack = new Intent(app, PopupActivity.class).putExtra("actionId", 651)
                .putExtra("selectedPhoneNumber", Utilities.normalizeNumber("+16505550123"));
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, callBack).setup().get();
        Intent call = Shadows.shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().endsWith("6505550123"));

        assertTrue(SettingsRows.waitFor(() -> db2.getInstance().getMessage("m1").getStatus() == 60));
        assertEquals("another number's message stays unread", 50, db2.getInstance().getMessage("m2").getStatus());
        assertTrue(popup.isFinishing());
    }

    private static void received(String id, String number, String text) {
        com.velsalin.rolo.ipmsg.IpMessage message = new com.velsalin.rolo.ipmsg.IpMessage();
        message.setMessageId(id);
        message.setText(number);
        message.setAddress(text);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus(50);
        db2.getInstance().insertIpMessage(message, id);
    }
}
