package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.EditText;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.SendReq;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

/**
 * A reply in a group conversation (opened as the messages tab and the group notification open
 * it) goes to every member: one group MMS addressed to each of them, stored with each address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsService.class)
public class GroupMessageJobTest {

    @Test
    public void groupReplyReachesEveryMember() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        TelephonyProvider store = TelephonyProvider.install();

        MessageRecord group = new MessageRecord();
        group.setGroup(true);
        group.setNormalizedAddress("14155550101 12125550199 13105550142");
        ActivityMessageThread thread = Robolectric.buildActivity(ActivityMessageThread.class,
                new Intent(app, ActivityMessageThread.class).putExtra("sms_log_data", group)).setup().get();
        ((EditText) thread.findViewById(R.id.edit_sms)).setText("Dinner at eight?");
        thread.findViewById(R.id.send_button).performClick();

        SendReq sent = MmsAttachJobTest.sentMms();
        List<String> to = new ArrayList<>();
        for (EncodedStringValue address : sent.getTo()) to.add(address.getString());
        assertEquals(List.of("14155550101", "12125550199", "13105550142"), to);
        Cursor addresses = store.mms("addr", "type = 151");                 // PduHeaders.TO
        assertEquals(3, addresses.getCount());
        addresses.close();
        Cursor text = store.mms("part", "ct = 'text/plain'");
        assertTrue(text.moveToFirst());
        assertEquals("Dinner at eight?", text.getString(text.getColumnIndex("text")));
        text.close();
    }
}
