package com.velsalin.rolo.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.themes.dialogs.NoteReminderDialog;
import com.velsalin.rolo.ui.activities.ActivityNote;
import com.velsalin.rolo.ui.activities.ActivityViewNotesHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Notes on a contact: written in the note editor, saved, listed on the contact's notes screen and opened from there. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobTest {

    /** Tells this test's contacts from those other tests left in the app's store. */
    private final String tag = Long.toString(System.nanoTime());

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StoredContacts.add("n1" + tag, "Asha Rao", "+91 98450 12345", "n2" + tag, "Ben Okafor", "(415) 555-0101");
    }

    @Test
    public void noteIsSavedAndListed() {
        ContactItem asha = ContactCache.getInstance().getContactById("n1" + tag);
        ConversationInfo note = new ConversationInfo();
        note.setCount(102);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNote.class)
                .putExtra("note_data", note).putExtra("contact_cache_data", asha);
        ActivityNote editor = Robolectric.buildActivity(ActivityNote.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.message)).setText("Call about the lease");
        assertShown(editor.getWindow().getDecorView(), R.id.save_button, R.id.message, R.id.profile_name);
        editor.findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        Intent list = new Intent(RuntimeEnvironment.getApplication(), ActivityViewNotesHistory.class)
                .putExtra("contactId", "n1" + tag).putExtra("contactObject", asha);
        ActivityViewNotesHistory screen = Robolectric.buildActivity(ActivityViewNotesHistory.class, list).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = screen.findViewById(R.id.recyclerview);
        assertEquals(1, rows.getAdapter().getItemCount());

        // tapped, the listed note opens
        SettingsRows.row(screen.getWindow().getDecorView(), "Call about the lease").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoteReminderDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lays the window out at the phone's size and checks that each view named is shown with a width and a height. */
    static void assertShown(View window, int... ids) {
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2400);
        for (int id : ids) {
            View view = window.findViewById(id);
            assertTrue(window.getResources().getResourceEntryName(id) + " " + view.getWidth() + "x" + view.getHeight(),
                    view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }
    }
}
