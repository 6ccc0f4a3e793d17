package com.velsalin.rolo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkRunner;

import com.amazonaws.services.s3.AmazonS3Client;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.rolo.workmanager.WorkerContactImport;
import com.velsalin.rolo.workmanager.WorkerContactPhotoDownloadService;
import com.velsalin.server.LocalServer;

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

    /**
     * The app installed again, its backup restored onto a phonebook without the photo: the photo worker fetches the
     * photo whole from the cloud store, also over the copy an earlier install left; when the store lost it, it goes without.
     */
    @Test
    public void restoredPhotoIsFetchedFromTheCloudStore() throws Exception {
        LocalServer server = SettingsRows.signedInServer();
        try {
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
            FreshContacts.firstStart();
            RoloWorkScheduler.schedulePhotoSet();
            SettingsRows.waitFor(() -> rawPhoto("Asha Rao")[1] != null);
            SyncManager.getInstance().syncAllContacts();   // backed up with the photo's cloud URL
            phonebook.contacts.get(0)[2] = null;   // the new phone's phonebook has the contact without its photo

            for (int install = 0; install < 2; install++) {
                assertEquals(Worker.Result.SUCCESS, reinstallAndFetchPhotos());
                assertEquals(picture.length(), new File(rawPhoto("Asha Rao")[0]).length());
            }
            Uri stored = Uri.parse(rawPhoto("Asha Rao")[1]);   // then the cloud store loses the photo
            assertTrue(new File(new File(AmazonS3Client.root(), stored.getHost().split("\\.")[0]), stored.getPath()).delete());
            assertEquals(Worker.Result.SUCCESS, reinstallAndFetchPhotos());
            assertNull(rawPhoto("Asha Rao")[0]);
        } finally {
            server.stop();
        }
    }

    /** A new install: the backup restored, the phonebook imported, then, once the sync is done, the photo worker run. */
    private static Worker.Result reinstallAndFetchPhotos() throws Exception {
        FreshContacts.reset();
        SyncManager.getInstance().triggerImport();
        WorkRunner.run(WorkerContactImport.class, RuntimeEnvironment.getApplication(), new Data.Builder()
                .putBoolean(RoloWorkScheduler.EXTRA_IS_SYNC_ALL, true).putBoolean(RoloWorkScheduler.EXTRA_IS_FORCE_SYNC, true).build());
        SettingsRows.waitFor(() -> !RoloWorkScheduler.isWorkActive("RWORK_TAG_ROLO_SYNC") && !SyncManager.getInstance().isBusy());
        return WorkRunner.run(WorkerContactPhotoDownloadService.class, RuntimeEnvironment.getApplication(), Data.EMPTY);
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
