package com.velsalin.rolo.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.ui.activities.ActivityNote;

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
import java.util.ArrayList;

/**
 * A picture attached to a note: picked from the gallery in the note editor, cropped, kept in the
 * app's documents with a thumbnail, saved with the note, then uploaded by the attachment worker.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteAttachmentJobTest {

    /** Tells this test's contacts from those other tests left in the app's store. */
    private final String tag = Long.toString(System.nanoTime());

    @Test
    public void pickedPictureIsKeptSavedAndUploaded() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StoredContacts.add("a1" + tag, "Asha Rao", "+91 98450 12345");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lease.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        ConversationInfo note = new ConversationInfo();
        note.setCount(102);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNote.class)
                .putExtra("note_data", note).putExtra("contact_cache_data", ContactCache.getInstance().getContactById("a1" + tag));
        ActivityNote editor = Robolectric.buildActivity(ActivityNote.class, intent).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(editor);
        ((EditText) editor.findViewById(R.id.message)).setText("Signed lease");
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
        ConversationInfo saved = ReminderManager.getInstance().findReminders("a1" + tag, 1, 96).get(0);
        assertEquals("Signed lease", saved.getSubtitle());
        IpMessage kept = com.velsalin.rolo.reminder.ReminderManager.getInstance()
                .parseAttachments(ReminderManager.getInstance().getAttachmentData(saved.getCreatedAt())).get(0);
        assertTrue(new File(kept.getMsgId()).exists());
        assertTrue(new File(new File(kept.getMsgId()).getParent(), "thumb_" + new File(kept.getMsgId()).getName()).exists());

        ArrayList<IpMessage> uploaded = null;
        for (int i = 0; i < 100; i++) {
            uploaded = com.velsalin.rolo.reminder.ReminderManager.getInstance()
                    .parseAttachments(ReminderManager.getInstance().getAttachmentData(saved.getCreatedAt()));
            if (uploaded.get(0).getStatus() == 20) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals(20, uploaded.get(0).getStatus());
        assertTrue(uploaded.get(0).getText().startsWith("http"));
    }
}
