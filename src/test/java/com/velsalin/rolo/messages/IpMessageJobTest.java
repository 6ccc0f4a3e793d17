package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.velsalin.rolo.ipmsg.IPMsgAlarmReceiver;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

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
 * instead and marks it failed.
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
}
