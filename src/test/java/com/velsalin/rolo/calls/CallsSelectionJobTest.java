package com.velsalin.rolo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.blocking.BlockedEntry;
import com.velsalin.rolo.blocking.BlockedLogStore;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.RecentCallFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The calls tab's selection: a long press selects a call, a tap a second one, and the selection
 * toolbar deletes them (gone from the phone's call log and the list) or blocks their numbers
 * (on the block list); without leave to write the call log nothing is deleted. A caller saved as
 * a contact later shows by name on the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsSelectionJobTest {

    private HomeActivityNew home;
    private RecentCallFragment calls;
    private RecyclerView list;

    @Test
    public void selectedCallsAreDeletedAndBlocked() throws Exception {
        CallLogProvider callLog = openCallsTab(true);

        select("4155550101", "4155550102");
        assertEquals(View.VISIBLE, home.findViewById(R.id.selection_toolbar).getVisibility());
        assertEquals("2 selected", ((TextView) home.findViewById(R.id.selection_count)).getText().toString());
        SettingsRows.layout(home.getWindow().getDecorView());   // the actions show as words
        assertEquals("Delete", ((TextView) home.findViewById(R.id.selection_delete)).getText().toString());
        assertEquals("Block", ((TextView) home.findViewById(R.id.selection_block)).getText().toString());
        clickAction(R.id.selection_delete);
        waitFor(() -> calls.callLogs.size() == 2);

        assertEquals(View.GONE, home.findViewById(R.id.selection_toolbar).getVisibility());
        assertEquals("[4155550104, 4155550103]", numbers(calls.callLogs).toString());
        assertEquals("[4155550103, 4155550104]", callLogNumbers().toString());

        select("4155550103", "4155550104");
        clickAction(R.id.selection_block);
        waitFor(() -> BlockedLogStore.getInstance().getBlockedEntries().size() == 2);
        ArrayList<String> blocked = new ArrayList<>();
        for (BlockedEntry entry : BlockedLogStore.getInstance().getBlockedEntries()) {
            blocked.add(entry.getNumber());
        }
        assertTrue(blocked.contains("4155550103") && blocked.contains("4155550104"));
        waitFor(() -> !calls.adapter.isEditing() && calls.adapter.selectedPositions.isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.selection_toolbar).getVisibility());
        assertEquals(2, callLog.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void withoutLeaveToWriteTheCallLogNothingIsDeleted() throws Exception {
        openCallsTab(false);

        select("4155550101", "4155550103");
        clickAction(R.id.selection_delete);
        waitFor(() -> !calls.requestPending);

        assertEquals(4, calls.callLogs.size());
        assertEquals(4, callLogNumbers().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_to_delete),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallerSavedAsAContactLaterShowsByName() throws Exception {
        com.velsalin.rolo.prefs.AppPreferences.setSystemSetup(104);
        openCallsTab(true);
        assertEquals(null, calls.callLogs.get(3).getTitle());

        com.velsalin.rolo.contacts.ContactStoreJobTest.addToStore("c1", "Ben Okafor", "(415) 555-0101");
        com.velsalin.rolo.contacts.ContactStoreJobTest.loadCache();
        waitFor(() -> "Ben Okafor".equals(calls.callLogs.get(3).getTitle()));
        assertEquals("c1", calls.callLogs.get(3).getKey());
        assertEquals(null, calls.callLogs.get(2).getTitle());
    }

    /** Four calls from four numbers, the home screen on its calls tab listing them. */
    private CallLogProvider openCallsTab(boolean mayWrite) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        if (mayWrite) {
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        }
        CallLogProvider callLog = CallLogProvider.install();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 4; i++) {
            callLog.addCall("415555010" + i, CallLog.Calls.INCOMING_TYPE, now - 100000 * (5 - i), 20 * i);
        }
        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        home.selectTab(HomeActivityNew.TAB_CALLS);
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecentCallFragment) calls = (RecentCallFragment) f;
        }
        waitFor(() -> calls.callLogs != null && calls.callLogs.size() == 4);
        list = calls.getView().findViewById(R.id.recyclerview);
        return callLog;
    }

    /** Long-presses the row of the first number, then taps the row of the second. */
    private void select(String first, String second) throws Exception {
        row(first).findViewById(R.id.recentCalllayout).performLongClick();
        row(second).findViewById(R.id.recentCalllayout).performClick();
        ShadowLooper.idleMainLooper();
    }

    private View row(String number) {
        SettingsRows.layout(list);
        for (int i = 0; i < calls.adapter.items.size(); i++) {
            Object item = calls.adapter.items.get(i);
            if (item instanceof ProfileItem && number.equals(((ProfileItem) item).getCaption())) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row for " + number);
    }

    /** Clicks the selection toolbar's action as the user taps it (once the list is not loading). */
    private void clickAction(int id) throws Exception {
        waitFor(() -> !calls.requestPending);
        SettingsRows.clickSelectionAction(home, id);
    }

    private static ArrayList<String> numbers(ArrayList<ProfileItem> calls) {
        ArrayList<String> numbers = new ArrayList<>();
        for (ProfileItem call : calls) {
            numbers.add(call.getCaption());
        }
        return numbers;
    }

    private static ArrayList<String> callLogNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls._ID);
        while (c.moveToNext()) {
            numbers.add(c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));
        }
        c.close();
        return numbers;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
