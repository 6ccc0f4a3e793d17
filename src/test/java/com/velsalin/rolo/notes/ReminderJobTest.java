package com.velsalin.rolo.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.velsalin.rolo.R;
import com.velsalin.rolo.background.ReminderReceiver;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.messages.IpMessageJobTest;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.activities.PopupActivity;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.server.LocalServer;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * A reminder on a contact: set in the reminder dialog the contacts tab opens (its alarm is
 * scheduled for the time shown), fired by that alarm (ReminderReceiver shows the notification),
 * then snoozed from the notification's action (the alarm moves on, the notification goes); one set
 * for a contact who is a Rolo user is sent to them through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {

    private Application app;

    /** Tells this test's contacts from those other tests left in the app's store. */
    private final String tag = Long.toString(System.nanoTime());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppPreferences.putString("userid", "u1");
        StoredContacts.add("r1" + tag, "Asha Rao", "+91 98450 12345", "r2" + tag, "Ben Okafor", "(415) 555-0101");
    }

    @Test
    public void reminderIsScheduledFiresAndSnoozes() {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        ActivityController<HomeActivityNew> started = Robolectric.buildActivity(HomeActivityNew.class).setup();
        HomeActivityNew home = started.get();
        ConversationInfo info = new ConversationInfo();
        info.setCount(103);
        new DialogHelper2().showDialog(home, info, ContactCache.getInstance().getContactById("r2" + tag), home.reminderCallback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message)).setText("Send the contract");
        NotesJobTest.assertShown(dialog.getWindow().getDecorView(), R.id.save_button, R.id.message,
                R.id.calander_date, R.id.time);
        dialog.findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Reminder saved", ShadowToast.getTextOfLatestToast());

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());

        app.sendBroadcast(fired);
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(notifications).getNotification(99);
        assertNotNull(shown);
        assertEquals("Ben Okafor", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent snooze = Shadows.shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(PopupActivity.class.getName(), snooze.getComponent().getClassName());
        Robolectric.buildActivity(PopupActivity.class, snooze).setup();
        Dialog options = ShadowDialog.getLatestDialog();
        RecyclerView list = options.findViewById(R.id.snooze_options);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        long before = System.currentTimeMillis();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_contaniner).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(notifications).getNotification(99));
        long next = alarms.getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(next >= before + 30 * 60_000L && next < before + 31 * 60_000L);
        started.pause().stop().destroy();
    }

    /** Writes a reminder on the contact in the reminder dialog, ticks "for them" (confirming the note shown) and saves it. */
    private static void saveReminderForThem(HomeActivityNew home, String contactId, String text) {
        ConversationInfo info = new ConversationInfo();
        info.setCount(103);
        new DialogHelper2().showDialog(home, info, ContactCache.getInstance().getContactById(contactId), home.reminderCallback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message)).setText(text);
        dialog.findViewById(R.id.select_option_others_container).performClick();
        dialog.findViewById(R.id.set_confirm_ok_button).performClick();
        dialog.findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A reminder set for a contact who is a Rolo user goes through the server to that user's phone; one for a
     * contact who is not (Asha) is refused by the server and waits to be sent again.
     */
    @Test
    public void reminderForARoloUserIsHandedOnToThem() throws Exception {
        LocalServer server = SettingsRows.signedInServer();
        try {
            server.registerUser("u2", "i2", "+14155550101");
            IpMessageJobTest.linkToRoloUser(server, "r2" + tag, "u2");
            AppPreferences.putInt("ONBOARDING_STATE", 256);
            HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();

            saveReminderForThem(home, "r1" + tag, "Call the bank");
            saveReminderForThem(home, "r2" + tag, "Bring the contract");
            SettingsRows.waitFor(() -> server.getPushes("u2").length() > 0
                    && !RoloWorkScheduler.isWorkActive("RWORK_TAG_REMOTE_REM_NOTIFY"));

            JSONArray handedOn = server.getPushes("u2");
            assertEquals(1, handedOn.length());
            assertEquals("Bring the contract", handedOn.getJSONObject(0).getString("data1"));
            assertEquals("+919800000001", handedOn.getJSONObject(0).getString("sender_phone_number"));
            ArrayList<ConversationInfo> waiting = ReminderManager.getInstance().getAllReminders();
            assertEquals(1, waiting.size());
            assertEquals("r1" + tag, waiting.get(0).getTitle());
            assertEquals(4, waiting.get(0).getReadCount());
        } finally {
            server.stop();
        }
    }
}
