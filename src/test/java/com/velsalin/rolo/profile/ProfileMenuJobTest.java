package com.velsalin.rolo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.ui.activities.ActivityProfileDetails;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile screen's menu: starring the contact marks it a favourite in the store and the
 * phonebook; deleting it, once confirmed, takes it out of the phonebook and the contacts list and
 * closes the profile; the other contacts stay.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileMenuJobTest {

    @Test
    public void profileMenuStarsThenDeletesTheContact() throws Exception {
        FreshContacts.reset();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "080-2222 3333");
        phonebook.addContact(2, "Ben Okafor", false, "(415) 555-0101");
        HomeActivityNew home = FreshContacts.firstStart();

        Utilities.openProfileDetails(home, ProfileJobTest.contact("Asha Rao"), "0");
        ActivityProfileDetails profile = Robolectric.buildActivity(ActivityProfileDetails.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        ProfileJobTest.settle();
        String key = ProfileJobTest.contact("Asha Rao").getKey();
        Shadows.shadowOf(profile).clickMenuItem(R.id.action_favourite);
        ProfileJobTest.settle();
        assertEquals(1, ContactStore.getInstance().countByKey(key));
        assertEquals(1, phonebook.contacts.get(0)[4]);

        Shadows.shadowOf(profile).clickMenuItem(R.id.action_profDet_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.msg_dialog_positive_button).performClick();
        ProfileJobTest.settle();

        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(profile).getResultCode());
        assertNull(ProfileJobTest.contact("Asha Rao"));
        assertNotNull(ProfileJobTest.contact("Ben Okafor"));
        Cursor left = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        assertEquals(1, left.getCount());
    }
}
