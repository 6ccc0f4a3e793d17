package com.velsalin.rolo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.WorkRunner;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.blocking.BlockedEntry;
import com.velsalin.rolo.blocking.BlockedLogStore;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.ContactListFragment;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.rolo.workmanager.WorkerAutomergeCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The contacts tab's selection: a long press selects a contact, a tap a second one, and the
 * selection toolbar deletes them (gone from the list, the store and the phonebook) or blocks
 * their numbers (on the block list) and takes them off it again; copying, a calls tab action,
 * isn't offered here.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSelectionJobTest {

    private HomeActivityNew home;
    private ContactListFragment tab;
    private PhonebookProvider phonebook;

    @Test
    public void selectedContactsAreDeletedAndBlocked() throws Exception {
        openContactsTab();
        String asha = row("Asha Rao").getKey();
        select("Asha Rao", "Ben Okafor");
        assertEquals(View.VISIBLE, home.findViewById(R.id.selection_toolbar).getVisibility());
        assertEquals("2 selected", ((TextView) home.findViewById(R.id.selection_count)).getText().toString());
        assertFalse(((ActionMenuView) home.findViewById(R.id.selection_menu)).getMenu().findItem(R.id.selection_copy).isVisible());

        clickAction(R.id.selection_delete);
        waitFor(() -> names().size() == 2);

        assertEquals("[Chen Li, Dev Patel]", names().toString());
        assertEquals(View.GONE, home.findViewById(R.id.selection_toolbar).getVisibility());
        assertEquals(2, phonebook.contacts.size());
        assertEquals("Chen Li", phonebook.contacts.get(0)[1]);
        assertFalse(ContactStore.getInstance().loadContactIds().contains(asha));

        select("Chen Li", "Dev Patel");
        clickAction(R.id.selection_block);
        waitFor(() -> blockedNumbers().size() >= 2);

        assertTrue(blockedNumbers().toString(), blockedNumbers().contains("555 0103") && blockedNumbers().contains("555 0104"));
        assertFalse(blockedNumbers().contains("(415) 555-0101"));
        waitFor(() -> tab.adapter.selectedPositions.isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.selection_toolbar).getVisibility());

        rowView("Chen Li").performLongClick();
        ((ActionMenuView) home.findViewById(R.id.selection_menu)).getMenu().performIdentifierAction(R.id.selection_unblock, 0);
        waitFor(() -> !blockedNumbers().contains("555 0103"));
        assertTrue(blockedNumbers().contains("555 0104"));
    }

    /** Four phonebook contacts imported into the store, the launcher on its contacts tab listing them. */
    private void openContactsTab() throws Exception {
        FreshContacts.reset();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "080-2222 3333");
        phonebook.addContact(2, "Ben Okafor", false, "(415) 555-0101");
        phonebook.addContact(3, "Chen Li", false, "555 0103");
        phonebook.addContact(4, "Dev Patel", false, "555 0104");
        home = FreshContacts.firstStart();
        // the automerge the periodic check runs completes the setup (rows can be selected then) and reloads the list
        WorkRunner.run(WorkerAutomergeCheck.class, app, Data.EMPTY);
        waitFor(() -> AppPreferences.getSystemSetup() >= 109 && !RoloWorkScheduler.isWorkActive("RWORK_TAG_CACHE"));
        home.selectTab(HomeActivityNew.TAB_CONTACTS);
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactListFragment) tab = (ContactListFragment) f;
        }
        waitFor(() -> names().size() == 4);
    }

    private ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<>();
        if (tab.adapter != null && tab.adapter.items != null) {
            for (Object item : tab.adapter.items) {
                if (item instanceof ContactItem) names.add(((ContactItem) item).getTitle());
            }
        }
        return names;
    }

    private ContactItem row(String name) {
        for (Object item : tab.adapter.items) {
            if (item instanceof ContactItem && name.equals(((ContactItem) item).getTitle())) return (ContactItem) item;
        }
        throw new AssertionError("no row for " + name);
    }

    /** Long-presses the row of the first contact, then taps the row of the second. */
    private void select(String first, String second) {
        rowView(first).performLongClick();
        rowView(second).performClick();
        ShadowLooper.idleMainLooper();
    }

    private View rowView(String name) {
        RecyclerView list = tab.getView().findViewById(R.id.contacts_recycler_view);
        SettingsRows.layout(list);
        return list.findViewHolderForAdapterPosition(tab.adapter.items.indexOf(row(name))).itemView
                .findViewById(R.id.card_view_layout);
    }

    private void clickAction(int id) {
        SettingsRows.clickSelectionAction(home, id);
    }

    private static ArrayList<String> blockedNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        for (BlockedEntry entry : BlockedLogStore.getInstance().getBlockedEntries()) {
            numbers.add(entry.getNumber());
        }
        return numbers;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
