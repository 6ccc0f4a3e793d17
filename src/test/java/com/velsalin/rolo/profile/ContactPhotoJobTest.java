package com.velsalin.rolo.profile;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;

import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Contact photos: the phonebook import keeps a contact's photo as its raw contact's local picture,
 * and the photo worker uploads it to the cloud store and keeps its URL on the raw contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPhotoJobTest {

    @Test
    public void phonebookPhotoIsImportedAndUploaded() throws Exception {
        FreshContacts.reset();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        File picture = new File(app.getCacheDir(), "asha.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "080-2222 3333");
        phonebook.setPhoto(0, picture);
        phonebook.addContact(2, "Ben Okafor", false, "(415) 555-0101");
        FreshContacts.firstStart();

        String[] photo = rawPhoto("Asha Rao");
        assertTrue(photo[0], photo[0] != null && new File(photo[0]).length() == picture.length());

        RoloWorkScheduler.schedulePhotoSet();
        for (int i = 0; i < 100 && rawPhoto("Asha Rao")[1] == null; i++) {
            ProfileJobTest.idle();
        }
        photo = rawPhoto("Asha Rao");
        assertTrue(photo[1], photo[1] != null && photo[1].startsWith("http"));
        assertTrue(rawPhoto("Ben Okafor")[1] == null);
    }

    /** {image_cache, image_url} of the contact's raw contact. */
    private static String[] rawPhoto(String name) {
        Cursor cursor = ContactDatabase.getInstance().getReadableDatabase().rawQuery(
                "SELECT image_cache, image_url FROM raw_contacts WHERE name = ?", new String[]{name});
        String[] photo = new String[2];
        if (cursor.moveToFirst()) {
            photo[0] = cursor.getString(0);
            photo[1] = cursor.getString(1);
        }
        cursor.close();
        return photo;
    }
}
