package com.velsalin.rolo.notes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.roloscope.NotesFragment;
import com.velsalin.rolo.roloscope.RemindersFragment;
import com.velsalin.rolo.roloscope.RoloscopeOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * The caller overlay opened from its notification while a contact calls: its notes and reminders
 * tabs list that caller's notes and reminders still on (not another contact's, not a deleted one).
 */
@RunWith(RobolectricTestRunner.class)
public class CallerNotesJobTest {

    private final String tag = Long.toString(System.nanoTime());

    @Test
    public void theTabsListTheCallersNotesAndReminders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.putBoolean("KEY_IS_FIRST_CALL_ROLOSCOPE_DONE", true);
        StoredContacts.add("o1" + tag, "Asha Rao", "+91 98450 12345", "o2" + tag, "Ben Okafor", "(415) 555-0101");
        long now = System.currentTimeMillis();
        save("o1" + tag, 102, "Lease papers", 0, 1);
        save("o1" + tag, 102, "Owes a call back", 0, 1);
        save("o1" + tag, 102, "Removed note", 0, -1);
        save("o2" + tag, 102, "Ben's note", 0, 1);
        save("o1" + tag, 103, "Send the contract", now + 3600000L, 1);

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+91 98450 12345"));
        ShadowLooper.idleMainLooper();
        RoloscopeOverlay overlay = Robolectric.buildActivity(RoloscopeOverlay.class,
                new Intent(app, RoloscopeOverlay.class).putExtra("origin_notification", true)).setup().get();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        NotesFragment notes = null;
        RemindersFragment reminders = null;
        Fragment tabs = overlay.getSupportFragmentManager().findFragmentByTag("DEFAULT_VIEW");
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof NotesFragment) notes = (NotesFragment) f;
            if (f instanceof RemindersFragment) reminders = (RemindersFragment) f;
        }
        String shownNotes = texts(notes.getView().findViewById(R.id.ro_notes_recycler));
        assertTrue(shownNotes, shownNotes.contains("Lease papers") && shownNotes.contains("Owes a call back"));
        assertFalse(shownNotes, shownNotes.contains("Removed note") || shownNotes.contains("Ben's note"));
        String shownReminders = texts(reminders.getView().findViewById(R.id.ro_reminders_recycler));
        assertTrue(shownReminders, shownReminders.contains("Send the contract"));
    }

    /** The texts the list shows once laid out. */
    private static String texts(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        return collect(list);
    }

    private static String collect(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(collect(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** A note (102) or reminder (103) as the overlay saves one: its text, due time and status. */
    private static void save(String contactId, int type, String text, long due, int status) {
        ContentValues values = new ContentValues();
        values.put("ctcid", contactId);
        values.put("data_type", type);
        values.put("data1", text);
        values.put("data2", System.currentTimeMillis());
        values.put("data3", due);
        values.put("update_time", System.currentTimeMillis());
        values.put("status", status);
        ReminderManager.getInstance().addNoteOrReminder2(values);
    }
}
