package com.velsalin.rolo.messages;

import static com.velsalin.rolo.backup.SettingsRows.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendReq;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.activities.ActivityMmsAttachMedia;
import com.velsalin.rolo.ui.activities.ActivityViewMmsAttch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A picture attached in a conversation: the attach button opens the gallery; a picture that can't
 * be read is refused with a message; a readable one (too big for an MMS as it is) is compressed
 * and shown in ActivityMmsAttachMedia with the text typed so far; its send button hands it back to the thread, which sends it as an MMS through
 * android-smsmms: stored in the outbox with its picture and text, and handed to Android's
 * SmsManager addressed to the thread's number. Back in the conversation, the MMS is listed after
 * the SMS and a tap on its picture opens it in ActivityViewMmsAttch. A picture that can't be decoded
 * gives no compressed copy; an audio or video file read for an MMS is left closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsService.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MmsAttachJobTest {

    @Test
    public void attachPictureAndSendMms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        TelephonyProvider store = TelephonyProvider.install();
        store.addSms("14155550101", "Send me the photo", 1, System.currentTimeMillis() - 60000, true);

        MessageRecord conversation = new MessageRecord();
        conversation.setNormalizedAddress("14155550101");
        ActivityMessageThread thread = Robolectric.buildActivity(ActivityMessageThread.class,
                new Intent(app, ActivityMessageThread.class).putExtra("sms_log_data", conversation)).setup().get();
        ((EditText) thread.findViewById(R.id.edit_sms)).setText("Here it is");
        shown(thread.findViewById(R.id.attach_button)).performClick();
        Intent pick = Shadows.shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Shadows.shadowOf(thread).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "deleted.png"))));
        assertEquals(app.getString(R.string.send_faield_try_different_attachment), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult next = Shadows.shadowOf(thread).getNextStartedActivityForResult();
        assertTrue(next == null || next.intent.getComponent() == null);       // no attach screen

        File photo = new File(app.getCacheDir(), "beach.png");
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) image.setRGB(x, y, random.nextInt());
        javax.imageio.ImageIO.write(image, "png", photo);                  // about 120 KB: compressed first
        Shadows.shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent attach = Shadows.shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(ActivityMmsAttachMedia.class.getName(), attach.getComponent().getClassName());
        ActivityMmsAttachMedia preview = Robolectric.buildActivity(ActivityMmsAttachMedia.class, attach).setup().get();
        TextView size = preview.findViewById(R.id.doc_size);
        for (int i = 0; i < 200 && size.getText().length() == 0; i++) {    // the compression runs off the main thread
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Here it is", ((EditText) preview.findViewById(R.id.edit_sms)).getText().toString());
        preview.findViewById(R.id.send_button).performClick();
        assertTrue(preview.isFinishing());
        Shadows.shadowOf(thread).receiveResult(attach, Shadows.shadowOf(preview).getResultCode(),
                Shadows.shadowOf(preview).getResultIntent());

        SendReq sent = sentMms();
        assertEquals("14155550101", sent.getTo()[0].getString());
        PduBody body = sent.getBody();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < body.getPartsNum(); i++) types.add(new String(body.getPart(i).getContentType()));
        assertTrue(types.toString(), types.stream().anyMatch(t -> t.startsWith("image/")));
        Cursor text = store.mms("part", "ct = 'text/plain'");
        assertTrue(text.moveToFirst());
        assertEquals("Here it is", text.getString(text.getColumnIndex("text")));
        Cursor outbox = store.mms("mms", "msg_box = 4");
        assertEquals(1, outbox.getCount());
        text.close();
        outbox.close();

        Cursor sms = store.sms("body = ?", "Send me the photo");
        sms.moveToFirst();
        conversation.setPhoneNumber(sms.getString(sms.getColumnIndex("thread_id")));       // as the messages tab opens it
        sms.close();
        ActivityMessageThread reopened = Robolectric.buildActivity(ActivityMessageThread.class,
                new Intent(app, ActivityMessageThread.class).putExtra("sms_log_data", conversation)).setup().get();
        RecyclerView list = reopened.findViewById(R.id.recyclerview);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.parts_view).performClick();
        Intent view = Shadows.shadowOf(reopened).getNextStartedActivity();
        assertEquals(ActivityViewMmsAttch.class.getName(), view.getComponent().getClassName());
        ActivityViewMmsAttch viewer = Robolectric.buildActivity(ActivityViewMmsAttch.class, view).setup().get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.attachment_detail_image).getVisibility());
    }

    @Test
    public void undecodablePictureIsNotCompressed() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), "not a picture".getBytes());
        File dest = new File(broken.getParent(), "broken_compressed.png");
        assertFalse(MmsHelper.compressMmsAttachment(broken.getPath(), dest.getPath()));
        assertFalse(dest.exists());
    }

    @Test
    public void readAttachmentIsClosed() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.3gp");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, MmsHelper.readFileBytes(Uri.fromFile(clip)));
        for (File fd : new File("/proc/self/fd").listFiles()) {         // the files this process holds open
            assertFalse(clip.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    /** The MMS handed to SmsManager: its PDU, read back from the file its content URI names. */
    static SendReq sentMms() throws Exception {
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 200 && sms.getLastSentMultimediaMessageParams() == null; i++) {   // sent off the main thread
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Uri uri = sms.getLastSentMultimediaMessageParams().getContentUri();
        File pdu = new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        return (SendReq) new PduParser(Files.readAllBytes(pdu.toPath()), true).parse();
    }
}
