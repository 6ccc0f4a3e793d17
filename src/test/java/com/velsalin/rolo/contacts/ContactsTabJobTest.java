package com.velsalin.rolo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.support.v4.app.Fragment;

import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.ContactListFragment;
import com.velsalin.rolo.ui.support.ContactHeader;
import com.velsalin.rolo.ui.support.ContactListHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * The contacts tab as the launcher shows it: the phonebook's named contacts (one without a name is
 * left out) listed by name under their header with the house ad a free user sees, the starred one
 * also among the frequent on top; at the first start after sign-up, the phonebook imported into the
 * app's contact store, which the tab then lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabJobTest {

    @Before
    public void freshPhone() throws Exception {
        com.velsalin.rolo.contacts.FreshContacts.reset();
    }

    @Test
    public void listsThePhonebookByNameWithTheStarredOnTop() throws Exception {
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Chen Li", false, "555 0103");
        phonebook.addContact(2, "Asha Rao", false, "+91 98450 12345");
        phonebook.addContact(3, "Ben Okafor", true, "(415) 555-0101");
        phonebook.addContact(4, "", false, "+1 212 555 0199");

        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        home.selectTab(HomeActivityNew.TAB_CONTACTS);
        ContactListFragment tab = null;
        for (int i = 0; i < 100 && (tab == null || tab.adapter.items == null); i++) {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContactListFragment) tab = (ContactListFragment) f;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        ArrayList<Object> rows = tab.adapter.items;
        assertEquals(7, rows.size());
        assertEquals(101, ((ContactHeader) rows.get(0)).getType());
        ContactListHolder frequent = (ContactListHolder) rows.get(1);
        assertEquals(1, frequent.contacts.size());
        assertEquals("Ben Okafor", frequent.contacts.get(0).getTitle());
        assertEquals(102, ((ContactHeader) rows.get(2)).getType());
        assertEquals(3, ((ContactHeader) rows.get(2)).getCount());
        assertTrue("a free user's house ad", rows.get(3) instanceof AdHolder);
        assertEquals("Asha Rao", ((ContactItem) rows.get(4)).getTitle());
        assertEquals("Ben Okafor", ((ContactItem) rows.get(5)).getTitle());
        assertEquals("Chen Li", ((ContactItem) rows.get(6)).getTitle());
        assertTrue("Chen Li has a number", ((ContactItem) rows.get(6)).isArchived());
    }

    @Test
    public void theFirstStartAfterSignUpImportsThePhonebook() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Omar Farouk", false, "+91 98450 11111");
        phonebook.addContact(2, "Lina Haddad", false, "+91 98450 33333");

        FreshContacts.firstStart();

        assertTrue(ContactStore.getInstance().hasPhonebookAccount());
        assertEquals(2, ContactStore.getInstance().getTotalContactsCount());
        assertTrue(AppPreferences.getSystemSetup() >= 104);
        ArrayList<ContactItem> listed = ContactCache.getInstance().getContacts();
        assertEquals("Lina Haddad", listed.get(0).getTitle());
        assertEquals("Omar Farouk", listed.get(1).getTitle());
        assertNotNull("listed from the store", ContactStore.getInstance().getCtcInfo(listed.get(0).getKey()));
    }
}
