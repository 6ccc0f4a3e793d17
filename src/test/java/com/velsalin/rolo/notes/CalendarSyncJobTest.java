package com.velsalin.rolo.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CalendarContract;

import com.velsalin.rolo.model.ContactMeta;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.ReminderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Reminders in the phone's calendar, once the user turned the export on: a new reminder becomes
 * an event with an alert, moving the reminder moves the event, deleting it deletes the event.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncJobTest {

    private final String tag = Long.toString(System.nanoTime());

    @Test
    public void reminderFollowsItsCalendarEvent() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        AppPreferences.putBoolean("is_cal_exp_enabled", true);
        StoredContacts.add("k1" + tag, "Asha Rao", "+91 98450 12345");
        CalendarProvider calendar = CalendarProvider.install();

        long due = System.currentTimeMillis() + 86_400_000L;
        ContactMeta meta = new ContactMeta();
        meta.setVisible(true);
        ReminderManager.getInstance().addReminder("k1" + tag, "Quarterly review with Asha", 103, due, meta, new IpMessage[0]);
        ShadowLooper.idleMainLooper();

        assertEquals(1, calendar.events.size());
        ContentValues event = calendar.events.values().iterator().next();
        assertEquals("Asha Rao - Quarterly revie", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(due, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(1, calendar.reminders.size());

        ConversationInfo reminder = com.velsalin.rolo.contacts2.ReminderManager.getInstance()
                .findReminders("k1" + tag, 1, 97).get(0);
        ReminderManager.getInstance().updateReminderNote(reminder, "Quarterly review, moved", due + 3_600_000L);
        ShadowLooper.idleMainLooper();
        assertEquals(due + 3_600_000L, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertTrue(event.getAsString(CalendarContract.Events.DESCRIPTION).startsWith("Quarterly review, moved"));
        assertEquals(1, calendar.reminders.size());

        ReminderManager.getInstance().deleteReminder(reminder);
        ShadowLooper.idleMainLooper();
        assertTrue(calendar.events.isEmpty());
    }
}
