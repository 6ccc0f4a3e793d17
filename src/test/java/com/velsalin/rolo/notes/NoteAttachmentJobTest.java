package com.velsalin.rolo.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.amazonaws.services.s3.AmazonS3Client;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velsalin.rolo.R;
import com.velsalin.rolo.background.AttachmentFailedActionService;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.ui.activities.ActivityNote;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A picture attached to a note: picked from the gallery in the note editor, cropped, kept in the
 * app's documents with a thumbnail, saved with the note, then uploaded by the attachment worker; when
 * the upload fails, the note's failed-upload notification offers to retry it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteAttachmentJobTest {

    /** Tells this test's contacts from those other tests left in the app's store. */
    private final String tag = Long.toString(System.nanoTime());

    /** Writes a note on the contact in the note editor with a picture picked from the gallery and cropped, and saves it. */
    private static ConversationInfo saveNoteWithPicture(String contactId, String text) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lease.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ConversationInfo note = new ConversationInfo();
        note.setCount(102);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNote.class)
                .putExtra("note_data", note).putExtra("contact_cache_data", ContactCache.getInstance().getContactById(contactId));
        ActivityNote editor = Robolectric.buildActivity(ActivityNote.class, intent).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(editor);
        ((EditText) editor.findViewById(R.id.message)).setText(text);
        editor.findViewById(R.id.menu_attachment_layout).performClick();
        editor.findViewById(R.id.menu_gallery).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowLooper.idleMainLooper();

        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ShadowActivity cropShadow = Shadows.shadowOf(cropper);
        shadow.receiveResult(crop, cropShadow.getResultCode(), cropShadow.getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(editor.findViewById(R.id.attachment_thumbnail_view).isShown());

        editor.findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper();
        for (ConversationInfo saved : ReminderManager.getInstance().findReminders(contactId, 1, 96)) {
            if (text.equals(saved.getSubtitle())) {
                return saved;
            }
        }
        throw new AssertionError("not saved: " + text);
    }

    private static IpMessage attachment(ConversationInfo note) {
        return com.velsalin.rolo.reminder.ReminderManager.getInstance()
                .parseAttachments(ReminderManager.getInstance().getAttachmentData(note.getCreatedAt())).get(0);
    }

    @Test
    public void pickedPictureIsKeptSavedAndUploaded() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StoredContacts.add("a1" + tag, "Asha Rao", "+91 98450 12345");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ConversationInfo saved = saveNoteWithPicture("a1" + tag, "Signed lease");
        IpMessage kept = attachment(saved);
        assertTrue(new File(kept.getMsgId()).exists());
        assertTrue(new File(new File(kept.getMsgId()).getParent(), "thumb_" + new File(kept.getMsgId()).getName()).exists());

        SettingsRows.waitFor(() -> attachment(saved).getStatus() == 20);
        assertEquals(20, attachment(saved).getStatus());
        assertTrue(attachment(saved).getText().startsWith("http"));
    }

    /**
     * Two notes whose pictures can't be uploaded (the cloud store refuses) each get their own failed-upload
     * notification, by the note's row id; RETRY on one uploads that note's picture and takes its notification away.
     */
    @Test
    public void failedUploadsAreNotifiedPerNoteAndRetried() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StoredContacts.add("f1" + tag, "Ben Okafor", "(415) 555-0101");
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File blocked = new File(app.getCacheDir(), "no-store");
        blocked.createNewFile();
        String root = System.getProperty(AmazonS3Client.ROOT_SETTING);
        System.setProperty(AmazonS3Client.ROOT_SETTING, blocked.getPath());   // the cloud store can't be written
        try {
            ConversationInfo lease = saveNoteWithPicture("f1" + tag, "Lease scan");
            ConversationInfo receipt = saveNoteWithPicture("f1" + tag, "Deposit receipt");
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            SettingsRows.waitFor(() -> Shadows.shadowOf(manager).getNotification((int) lease.getCreatedAt()) != null
                    && Shadows.shadowOf(manager).getNotification((int) receipt.getCreatedAt()) != null
                    && !RoloWorkScheduler.isWorkActive("RWORK_TAG_NOTES_ATTACH"));
            Notification failed = Shadows.shadowOf(manager).getNotification((int) lease.getCreatedAt());
            assertEquals("Lease scan", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Deposit receipt", Shadows.shadowOf(manager).getNotification((int) receipt.getCreatedAt())
                    .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            storeRoot(root);   // the store takes uploads again
            Intent retry = Shadows.shadowOf(failed.actions[0].actionIntent).getSavedIntent();
            assertEquals("691::" + lease.getCreatedAt(), retry.getAction());
            Robolectric.buildIntentService(AttachmentFailedActionService.class, retry).handleIntent();

            assertNull(Shadows.shadowOf(manager).getNotification((int) lease.getCreatedAt()));
            assertNotNull(Shadows.shadowOf(manager).getNotification((int) receipt.getCreatedAt()));
            SettingsRows.waitFor(() -> attachment(lease).getStatus() == 20);
            assertEquals(20, attachment(lease).getStatus());
            assertEquals(10, attachment(receipt).getStatus());
        } finally {
            storeRoot(root);
        }
    }

    private static void storeRoot(String root) {
        if (root == null) {
            System.clearProperty(AmazonS3Client.ROOT_SETTING);
        } else {
            System.setProperty(AmazonS3Client.ROOT_SETTING, root);
        }
    }
}
