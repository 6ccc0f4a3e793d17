package com.velsalin.rolo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.sync.ContactSyncer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The phonebook side of the contact cache: ContactSyncer reading Android's contacts provider
 * (several contacts, one with an empty name) into the contact list and the number -> contact map.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonebookContactsTest {

    @Test
    public void loadsNamedContactsWithTheirNumbers() {
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "+91 98450 12345", "080-2222 3333");
        phonebook.addContact(2, "Ben Okafor", true, "(415) 555-0101");
        phonebook.addContact(3, "", false, "+1 212 555 0199");
        phonebook.addContact(4, "Chen Li", false);

        HashMap<String, MessageSummary> entries = new HashMap<>();
        ArrayList<ContactItem> contacts = ContactSyncer.getInstance().loadPhoneEntries(entries);

        assertEquals(3, contacts.size());
        assertEquals("Asha Rao", contacts.get(0).getTitle());
        assertEquals("1", contacts.get(0).getKey());
        assertTrue(contacts.get(1).isFavorite());
        assertTrue("has a number", contacts.get(0).isArchived());
        assertFalse("no number", contacts.get(2).isArchived());

        assertEquals(3, entries.size());
        assertSame(contacts.get(0), entries.get("9845012345").getMessage());
        assertEquals("08022223333", entries.get("8022223333").getTitle());
        assertSame(contacts.get(1), entries.get("4155550101").getMessage());
        assertFalse("the unnamed contact's number", entries.containsKey("2125550199"));

        ArrayList<Section> numbers = ContactSyncer.getInstance().getPhoneRecords("1");
        assertEquals(2, numbers.size());
        assertEquals("+91 98450 12345", numbers.get(0).getIdentifier());
    }

    @Test
    public void deletingReportsWhetherThePhonebookHadTheContact() {
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(7, "Dana Cruz", false, "555 0107");

        assertEquals(0, ContactSyncer.getInstance().deleteNativeContact("7"));
        assertEquals(1, ContactSyncer.getInstance().deleteNativeContact("7"));
        assertEquals(1, ContactSyncer.getInstance().deleteRawContact("not-a-number"));
        assertTrue(phonebook.contacts.isEmpty());
    }
}
