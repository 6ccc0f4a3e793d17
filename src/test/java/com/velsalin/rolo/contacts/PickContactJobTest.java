package com.velsalin.rolo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.ui.activities.ActivityContactPicker;
import com.velsalin.rolo.ui.fragments.ContactPickerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * Picking a contact (ActivityContactPicker, as the notes and SMS screens open it): the frequent
 * contacts over all contacts; a tap returns the contact with its numbers, and a second tap while
 * it is being read is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class PickContactJobTest {

    @Before
    public void freshPhone() throws Exception {
        com.velsalin.rolo.contacts.FreshContacts.reset();
    }

    @Test
    public void aTappedContactIsReturnedWithItsNumbers() throws Exception {
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "+91 98450 12345", "080-2222 3333");
        phonebook.addContact(2, "Ben Okafor", true, "(415) 555-0101");
        phonebook.addContact(3, "", false, "+1 212 555 0199");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityContactPicker.class);
        ActivityContactPicker picker = Robolectric.buildActivity(ActivityContactPicker.class, intent).setup().get();
        ContactPickerFragment list = null;
        for (int i = 0; i < 100 && (list == null || list.adapter.items == null); i++) {
            for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContactPickerFragment) list = (ContactPickerFragment) f;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // Ben (starred) heads the frequent contacts; all contacts follow under their own header
        assertEquals(5, list.adapter.getItemCount());
        int all = list.adapter.getAllContactsHeaderPosition();
        assertEquals(2, all);
        assertEquals("Asha Rao", ((ContactItem) list.adapter.items.get(0)).getTitle());

        list.onContactClicked(null, all + 1);
        list.onContactClicked(null, 1);
        ShadowActivity shadow = Shadows.shadowOf(picker);
        for (int i = 0; i < 100 && !picker.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("1", result.getStringExtra("contactId"));
        assertEquals("Asha Rao", result.getStringExtra("displayName"));
        ArrayList<Section> numbers = (ArrayList<Section>) result.getSerializableExtra("phoneList");
        assertEquals(2, numbers.size());
        assertEquals("+91 98450 12345", numbers.get(0).getIdentifier());
    }
}
