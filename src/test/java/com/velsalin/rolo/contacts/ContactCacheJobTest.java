package com.velsalin.rolo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velsalin.rolo.sync.ContactGroup;
import com.velsalin.rolo.sync.ContactsGroupCache;
import com.velsalin.rolo.sync.GroupsHelper;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * The contact cache as the launcher starts it (WorkerContactCache): the phonebook's contacts are
 * found by their numbers written any way, and the phonebook's groups are cached for the search.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCacheJobTest {

    @Before
    public void freshPhone() throws Exception {
        com.velsalin.rolo.contacts.FreshContacts.reset();
    }

    @Test
    public void theLauncherLoadsContactsAndGroups() throws Exception {
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "+91 98450 12345");
        phonebook.addContact(2, "Ben Okafor", false, "(415) 555-0101");
        phonebook.addContact(3, "Chen Li", false);
        phonebook.addGroup(10, "Family", null, 1, 2, 3);
        phonebook.addGroup(11, "Book club", "monthly reads", 2, 3);

        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        Robolectric.buildActivity(HomeActivityNew.class).setup();
        for (int i = 0; i < 100 && ContactsGroupCache.getInstance().getGroups() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        ContactCache cache = ContactCache.getInstance();
        assertEquals(3, cache.getContacts().size());
        assertEquals("Asha Rao", cache.getContactByNumber("09845012345").getTitle());
        assertEquals("Ben Okafor", cache.getContactByNumber("+1-415-555-0101").getTitle());
        assertNull(cache.getContactByNumber("555 0199"));

        assertEquals(2, ContactsGroupCache.getInstance().getGroups().size());
        ArrayList<ContactGroup> found = GroupsHelper.getGroupsMatching("READS");
        assertEquals(1, found.size());
        assertEquals("Book club", found.get(0).title);
    }
}
