package com.velsalin.rolo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.entity.ContactDetails;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * The app's own contact store once the phonebook is imported (setup 104): the cache worker reads
 * the contacts from it by name, leaving out one without a name and one named only by a number,
 * maps their numbers, and a contact's details carry all its numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactStoreJobTest {

    @Before
    public void freshPhone() throws Exception {
        com.velsalin.rolo.contacts.FreshContacts.reset();
    }

    /** Saves a contact with its numbers the way the import does: its row, its name, its phone rows. */
    public static void addToStore(String id, String name, String... numbers) {
        ContactStore store = ContactStore.getInstance();
        store.updateIsSelf(false, id);
        ContactDetails details = new ContactDetails();
        details.setFirstName(id);
        details.setCompany(name);
        details.setStatus(1);
        details.setPriority(2);
        store.saveContact(details, true);
        for (String number : numbers) {
            Section phone = new Section();
            phone.setIdentifier(number);
            store.savePhone("raw-" + id, phone, id);
        }
    }

    /** Runs the contact cache worker, as the launcher schedules it, until the store is loaded. */
    public static void loadCache() throws Exception {
        RoloWorkScheduler.scheduleContactCache();
        for (int i = 0; i < 100 && !ContactCache.getInstance().isDbLoaded(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theCacheReadsTheStoreByName() throws Exception {
        AppPreferences.setSystemSetup(104);
        addToStore("c1", "ben okafor", "(415) 555-0101", "415 555 0102");
        addToStore("c2", "Asha Rao", "+91 98450 12345");
        addToStore("c3", "", "555 0103");
        addToStore("c4", "+1 212 555 0199", "+1 212 555 0199");

        loadCache();

        ArrayList<ContactItem> contacts = ContactCache.getInstance().getContacts();
        assertEquals(2, contacts.size());
        assertEquals("Asha Rao", contacts.get(0).getTitle());
        assertEquals("Ben Okafor", contacts.get(1).getTitle());
        assertEquals("c1", ContactCache.getInstance().getContactByNumber("4155550102").getKey());
        assertTrue(contacts.get(0).isArchived());
        assertNull(ContactCache.getInstance().getContactByNumber("2125550199"));

        ArrayList<Section> numbers = ContactStore.getInstance().getContactInfo("c1").getEntries();
        assertEquals(2, numbers.size());
    }
}
