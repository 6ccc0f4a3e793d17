package com.velsalin.rolo.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsalin.rolo.background.ReminderReceiver;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.model.ContactMeta;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.NoteDraftManager;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

/**
 * The rules under notes and reminders: drafts left unsaved are kept (a new one as a draft row, an
 * edit as the note's new text) and a reminder draft without a time gets tomorrow 8:00; what
 * addReminder refuses (no contact or number, no type, no one to remind); who a reminder is for; an alarm does nothing for a reminder no longer due
 * or before the user has signed up; a store from before schema 11 upgrades with its reminders' table.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteReminderRulesTest {

    private final String contact = "q" + System.nanoTime();
    private final com.velsalin.rolo.contacts2.ReminderManager store = com.velsalin.rolo.contacts2.ReminderManager.getInstance();

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StoredContacts.add(contact, "Asha Rao", "+91 98450 12345");
    }

    @Test
    public void unsavedDraftsAreKept() {
        NoteDraftManager drafts = NoteDraftManager.getInstance();
        drafts.startDraft(0);
        drafts.setDraftType(102);
        drafts.setContact(contact, null);
        drafts.setDraftText(0, "Half written");
        new DialogHelper2();
        ShadowLooper.idleMainLooper();
        assertEquals(0, drafts.hasDraft());
        ConversationInfo draft = store.findReminders(contact, 3, 96).get(0);
        assertEquals("Half written", draft.getSubtitle());

        drafts.startDraft(draft.getCreatedAt());
        drafts.setDraftText(draft.getCreatedAt(), "Rewritten");
        drafts.flushAllDrafts();
        ShadowLooper.idleMainLooper();
        assertEquals("Rewritten", store.getReminderById(draft.getCreatedAt()).getSubtitle());

        drafts.setDraft(0, null, 0);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(AppPreferences.getLong2("ReminderDraftDateTime"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, due.get(Calendar.MINUTE));
    }

    @Test
    public void addReminderRefusesWhatItCannotSave() {
        ReminderManager reminders = ReminderManager.getInstance();
        long due = System.currentTimeMillis() + 3_600_000L;
        assertFalse(reminders.addReminder(null, "For no one", 102, 0L, null));
        assertFalse(reminders.addReminder(contact, "No type", 0, 0L, null));
        assertFalse(reminders.addReminder(contact, "No one chosen", 103, due, null));
        ContactMeta noOne = new ContactMeta();
        noOne.setVisible(false);
        noOne.setStarred(false);
        assertFalse(reminders.addReminder(contact, "Neither me nor them", 103, due, noOne, new IpMessage[0]));
        ShadowLooper.idleMainLooper();
        assertTrue(store.findReminders(contact, 1, 98).isEmpty());

        assertEquals(1, reminders.combineFlags(true, false));
        assertEquals(2, reminders.combineFlags(false, true));
        assertEquals(3, reminders.combineFlags(true, true));
        assertEquals(2, reminders.flipStatus(1));
        assertEquals(1, reminders.flipStatus(2));
        assertEquals(3, reminders.flipStatus(3));
    }

    @Test
    public void alarmShowsNothingBeforeSignUpOrOnceArchived() {
        Application app = RuntimeEnvironment.getApplication();
        ContactMeta meta = new ContactMeta();
        meta.setVisible(true);
        ReminderManager.getInstance().addReminder(contact, "Pay rent", 103, System.currentTimeMillis() + 60_000L, meta, new IpMessage[0]);
        ShadowLooper.idleMainLooper();
        ConversationInfo reminder = store.findReminders(contact, 1, 97).get(0);
        Intent alarm = new Intent(app, ReminderReceiver.class).putExtra("rowId", reminder.getCreatedAt());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        AppPreferences.putString("userid", "");
        app.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(notifications).getNotification(99));
        assertEquals(1, store.getReminderById(reminder.getCreatedAt()).getStatus());

        AppPreferences.putString("userid", "u1");
        ReminderManager.getInstance().updateReminderStatus(reminder, 103, 0L);
        ShadowLooper.idleMainLooper();
        assertEquals(0, store.getReminderById(reminder.getCreatedAt()).getStatus());
        app.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(notifications).getNotification(99));
    }

    /** A store of schema 10 (reminders in userdata, without its columns data9-15) upgrades to the current one. */
    @Test
    public void oldStoreUpgrades() {
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE VIRTUAL TABLE fts_vt_contacts USING fts4 (contact_id, display_name)");
        old.execSQL("CREATE TABLE raw_contacts(rawid text PRIMARY KEY ,name TEXT ,nwid TEXT ,ctcid TEXT)");
        old.execSQL("CREATE TABLE contact_data(did text PRIMARY KEY ,rawid TEXT ,ctcid TEXT)");
        old.execSQL("CREATE TABLE rejected_merge(rid text PRIMARY KEY ,ctcid1 TEXT ,ctcid2 TEXT)");
        old.execSQL("CREATE TABLE userdata(user_dataid INTEGER PRIMARY KEY AUTOINCREMENT,ctcid TEXT ,data_type INTEGER ,data1 TEXT ,status INTEGER ,is_deleted INTEGER DEFAULT 1)");
        old.execSQL("INSERT INTO userdata(ctcid, data_type, data1, status) VALUES ('" + contact + "', 103, 'Pay rent', 1)");

        ContactDatabase.getInstance().onUpgrade(old, 10, 22);

        Cursor reminder = old.rawQuery("SELECT data1, data9, data15 FROM userdata WHERE data_type = 103", null);
        assertTrue(reminder.moveToFirst());
        assertEquals("Pay rent", reminder.getString(0));
        reminder.close();
        Cursor v2 = old.rawQuery("SELECT COUNT(*) FROM userdatav2", null);
        assertTrue(v2.moveToFirst());
        v2.close();
        old.close();
    }
}
