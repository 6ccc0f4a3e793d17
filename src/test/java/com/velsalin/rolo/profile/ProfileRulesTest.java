package com.velsalin.rolo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityAddContact;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules adding a contact rests on: a business card whose scan read neither a number nor an
 * e-mail address gives no contact data, and a form left without a name, number or address is not
 * saved but answered with the invalid-name message; a contact edited while the phonebook import
 * is still under way (the list still read from the phonebook) stays listed, now from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    @Test
    public void aCardWithoutNumberOrAddressIsNotSavedAsAContact() throws Exception {
        FreshContacts.reset();
        long card = ProfileJobTest.card(5, "Ravi", null, "<document><businessCard>"
                + "<field type=\"Name\"><value>Ravi</value></field>"
                + "<field type=\"Job\"><value>Designer</value></field>"
                + "</businessCard></document>", null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityAddContact.class)
                .putExtra("origin_screen", 303).putExtra("card_row_id", card);
        ActivityAddContact add = Robolectric.buildActivity(ActivityAddContact.class, open).setup().get();
        ProfileJobTest.settle();
        assertEquals("", ((android.widget.EditText) add.findViewById(R.id.add_contact_name)).getText().toString());

        Shadows.shadowOf(add).clickMenuItem(R.id.menu_save);
        ProfileJobTest.settle();

        assertFalse(add.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String shown = ProfileJobTest.texts(dialog.getWindow().getDecorView());
        assertEquals(true, shown.contains(add.getString(R.string.invalid_name_title)));
    }

    @Test
    public void aContactEditedBeforeTheImportEndsStaysListed() throws Exception {
        FreshContacts.reset();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        PhonebookProvider.install().addContact(1, "Asha Rao", false, "080-2222 3333");
        RoloWorkScheduler.scheduleContactCache();
        for (int i = 0; i < 100 && ProfileJobTest.contact("Asha Rao") == null; i++) {
            ProfileJobTest.idle();
        }
        // the phonebook network as the import makes it, its worker not yet through the phonebook
        ContactStore.getInstance().createNetwork(1001, "Phonebook");
        ContactSyncManager.getInstance().loadNetworks();
        assertTrue(AppPreferences.getSystemSetup() < 104);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityAddContact.class)
                .putExtra("origin_screen", 302).putExtra("contactId", ProfileJobTest.contact("Asha Rao").getKey());
        ActivityAddContact edit = Robolectric.buildActivity(ActivityAddContact.class, open).setup().get();
        ProfileJobTest.settle();
        ProfileJobTest.field(edit, "080-2222 3333").setText("080-4444 5555");
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
        ProfileJobTest.settle();

        ContactItem edited = ProfileJobTest.contact("Asha Rao");
        assertNotNull(edited);
        String numbers = "";
        for (Section number : ContactStore.getInstance().getContactInfo(edited.getKey()).getEntries()) {
            numbers += number.getIdentifier() + ";";
        }
        assertTrue(numbers, numbers.contains("080-4444 5555"));
    }
}
