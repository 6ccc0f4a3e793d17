package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts.ContactStoreJobTest;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.ipmsg.IPMsgAlarmReceiver;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.DatabaseImporter;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.activities.PopupActivity;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

/**
 * IP messages (queued as the send dialog queues them for a Rolo contact) are kept in the app's
 * message store by WorkerIPMessageService and listed on the messages tab as Rolo threads. One to a
 * Rolo user goes to the server, which hands it on to that user. Ones the server does not take (the
 * number has no Rolo user here) each get one delivery time (the remote config's ipMsgTimeout, a
 * minute by default); when it is up IPMsgAlarmReceiver sends the text as an SMS, once, stored in
 * the phone's SMS store as Rolo is the default SMS app, and marks the message failed. Calling a number
 * back from the Rolo messages notification marks the messages received from it read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsService.class)
public class IpMessageJobTest {

    /**
     * Links the contact to a Rolo user as the backup sync does: the contact row naming the user (data17) is in the
     * user's backup on the server and on the phone, with the user's features (Rolo messages, reminders from others).
     */
    public static void linkToRoloUser(LocalServer server, String ctcid, String uuid) throws Exception {
        JSONArray link = new JSONArray().put(new JSONObject().put("did", "link-" + ctcid).put("ctcid", ctcid)
                .put("data14", "ffffffff-ffff-ffff-ffff-ffffffffffff").put("data17", uuid).put("update_time", 1));
        JSONArray features = new JSONArray().put(new JSONObject().put("pdid", "user-" + uuid).put("nekt_id", uuid)
                .put("data_type", 125).put("data5", "{\"is_rologram\":true,\"is_other_reminder\":true}"));
        Utilities.postForString(server.getUrl() + "/sync/push", new JSONObject().put("userid", AppPreferences.getString("userid"))
                .put("installid", AppPreferences.getString("installid")).put("contact_data", link).toString());
        new DatabaseImporter().importTable("contact_data", link);
        new DatabaseImporter().importTable("profile_data", features);
        ContactStore.getInstance().loadProfiles();
    }

    private static void waitForQueue(ShadowAlarmManager alarms, int timeouts) throws Exception {
        SettingsRows.waitFor(() -> alarms.getScheduledAlarms().size() >= timeouts
                && !RoloWorkScheduler.isWorkActive("RWORK_TAG_IPMSG_SER"));
    }

    @Test
    public void undeliveredIpMessagesFallBackToOneSmsEach() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        AppPreferences.putString("userid", "u1");
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        TelephonyProvider store = TelephonyProvider.install();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        long queued = System.currentTimeMillis();
        IpMsgManager.getInstance().enqueueIpMsg("uuid-ben", "Are you coming?", "+1 415 555 0101");
        waitForQueue(alarms, 1);
        IpMsgManager.getInstance().enqueueIpMsg("uuid-ben", "I saved you a seat", "+1 415 555 0101");
        waitForQueue(alarms, 2);
        List<ShadowAlarmManager.ScheduledAlarm> timeouts = new ArrayList<>(alarms.getScheduledAlarms());
        assertEquals(2, timeouts.size());
        for (ShadowAlarmManager.ScheduledAlarm timeout : timeouts) {
            assertTrue(timeout.getTriggerAtMs() >= queued + 60000);
            assertTrue(timeout.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
            assertEquals(IPMsgAlarmReceiver.class.getName(),
                    Shadows.shadowOf(timeout.operation).getSavedIntent().getComponent().getClassName());
        }

        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        ArrayList<MessageRecord> rows = MessagesTabJobTest.conversations(MessagesTabJobTest.openMessagesTab(home));
        assertEquals(1, rows.size());
        assertEquals(444, rows.get(0).getKind());

        for (ShadowAlarmManager.ScheduledAlarm timeout : timeouts) {
            app.sendBroadcast(Shadows.shadowOf(timeout.operation).getSavedIntent());
            ShadowLooper.idleMainLooper();
        }
        app.sendBroadcast(Shadows.shadowOf(timeouts.get(0).operation).getSavedIntent());   // the first one again
        ShadowLooper.idleMainLooper();

        Cursor sent = store.sms("address = ? AND body IN (?, ?)", "14155550101", "Are you coming?", "I saved you a seat");
        assertEquals(2, sent.getCount());
        sent.close();
        assertEquals(2, count(store.sms(null)));
        for (ShadowAlarmManager.ScheduledAlarm timeout : timeouts) {
            String messageId = Shadows.shadowOf(timeout.operation).getSavedIntent().getStringExtra("intent_ip_msg_id");
            assertEquals(40, LogsDatabase.getInstance().getMessage(messageId).getStatus());
        }
    }

    @Test
    public void ipMessageToARoloUserIsHandedOnByTheServer() throws Exception {
        LocalServer server = SettingsRows.signedInServer();
        try {
            server.registerUser("u2", "i2", "+12125550199");
            Application app = RuntimeEnvironment.getApplication();
            MessagesTabJobTest.grantSms();
            AppPreferences.setSystemSetup(104);
            ContactStoreJobTest.addToStore("chen", "Chen Li", "(212) 555-0199");
            ContactStoreJobTest.loadCache();
            linkToRoloUser(server, "chen", "u2");
            ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

            IpMsgManager.getInstance().enqueueIpMsg("u2", "Running late", "+1 212 555 0199");
            waitForQueue(alarms, 1);

            JSONArray handedOn = server.getPushes("u2");
            assertEquals(1, handedOn.length());
            assertEquals("Running late", handedOn.getJSONObject(0).getString("msg_txt"));
            assertEquals(133, handedOn.getJSONObject(0).getInt("type"));
            assertEquals("u1", handedOn.getJSONObject(0).getString("src_uuid"));
            String messageId = handedOn.getJSONObject(0).getString("msg_id");
            assertEquals(20, LogsDatabase.getInstance().getMessage(messageId).getStatus());
        } finally {
            server.stop();
        }
    }

    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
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

        assertTrue(SettingsRows.waitFor(() -> LogsDatabase.getInstance().getMessage("m1").getStatus() == 60));
        assertEquals("another number's message stays unread", 50, LogsDatabase.getInstance().getMessage("m2").getStatus());
        assertTrue(popup.isFinishing());
    }

    private static void received(String id, String number, String text) {
        com.velsalin.rolo.ipmsg.IpMessage message = new com.velsalin.rolo.ipmsg.IpMessage();
        message.setMessageId(id);
        message.setText(number);
        message.setAddress(text);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus(50);
        LogsDatabase.getInstance().insertIpMessage(message, id);
    }
}
