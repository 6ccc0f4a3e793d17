package com.velsalin.rolo.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calls.CallLogProvider;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.messages.TelephonyProvider;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.ui.activities.ActivityOrgNotes;
import com.velsalin.rolo.ui.activities.ActivityViewHistory;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;
import com.velsalin.rolo.ui.support.FeedAdapter;
import com.velsalin.rolo.ui.support.NoteListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The history screens: the organizer's notes (the app_notes link) list everyone's notes; a
 * contact's history (its profile's "view more") lists its calls, SMS and notes, newest first,
 * leaving out those of other numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    /** Tells this test's contacts and notes from those other tests left in the app's store. */
    private final String tag = Long.toString(System.nanoTime());

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        StoredContacts.add("h1" + tag, "Asha Rao", "+91 98450 12345", "h2" + tag, "Ben Okafor", "(415) 555-0101");
        ReminderManager.getInstance().addReminder("h1" + tag, "Lease renewal " + tag, 102, 0L, null);
        ReminderManager.getInstance().addReminder("h2" + tag, "Birthday gift ideas " + tag, 102, 0L, null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void notesLinkListsEveryonesNotes() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rolo://rolo.app/app_notes"));
        ParseDeepLinkActivity parse = Robolectric.buildActivity(ParseDeepLinkActivity.class, view).setup().get();
        Intent opened = Shadows.shadowOf(parse).getNextStartedActivity();
        assertEquals(ActivityOrgNotes.class.getName(), opened.getComponent().getClassName());

        ActivityOrgNotes notes = Robolectric.buildActivity(ActivityOrgNotes.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        ArrayList<String> texts = new ArrayList<>();
        for (Object row : (ArrayList<Object>) field(NoteListAdapter.class, "items")
                .get(((RecyclerView) notes.findViewById(R.id.recyclerview)).getAdapter())) {
            if (row instanceof ConversationInfo) {
                texts.add(((ConversationInfo) row).getSubtitle());
            }
        }
        assertTrue(texts.contains("Lease renewal " + tag));
        assertTrue(texts.contains("Birthday gift ideas " + tag));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void contactHistoryHasItsCallsMessagesAndNotes() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_SMS);
        CallLogProvider calls = CallLogProvider.install();
        calls.addCall("+919845012345", CallLog.Calls.INCOMING_TYPE, 1_000_000L, 65);
        calls.addCall("4155550101", CallLog.Calls.OUTGOING_TYPE, 2_000_000L, 10);
        TelephonyProvider sms = TelephonyProvider.install();
        sms.addSms("98450 12345", "See you at 5", Telephony.Sms.MESSAGE_TYPE_INBOX, 3_000_000L, true);

        ContactItem asha = ContactCache.getInstance().getContactById("h1" + tag);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityViewHistory.class)
                .putExtra("userData", asha)
                .putExtra("phoneList", ContactStore.getInstance().getContactInfo("h1" + tag).getEntries())
                .putExtra("viewHistory", 101);
        ActivityViewHistory history = Robolectric.buildActivity(ActivityViewHistory.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        FeedAdapter adapter = (FeedAdapter) ((RecyclerView) history.findViewById(R.id.recyclerview)).getAdapter();
        ArrayList<ListEntry> items = (ArrayList<ListEntry>) field(FeedAdapter.class, "items").get(adapter);
        assertEquals(3, items.size());
        assertEquals(102, items.get(0).getPosition());
        assertEquals("Lease renewal " + tag, ((ConversationInfo) items.get(0).getPayload()).getSubtitle());
        assertEquals(31, items.get(1).getPosition());
        assertEquals(30, items.get(2).getPosition());
        assertEquals(65, ((ProfileItem) items.get(2).getPayload()).getCreatedAt());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
