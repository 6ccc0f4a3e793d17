package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;

/**
 * Receiving as the default SMS app: Android's SMS_DELIVER broadcast (a two-part SMS, and once one
 * without any PDU, which is ignored) is stored in the phone's inbox as one unread message and a
 * new-message notification names the sender and the text.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveSmsJobTest {

    @Test
    public void deliveredSmsIsStoredAndNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        TelephonyProvider store = TelephonyProvider.install();

        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION));
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("+14155550101", "Running late, "),
                        deliverPdu("+14155550101", "start without me.")})
                .putExtra("format", "3gpp"));
        Cursor stored = store.sms(null);
        for (int i = 0; i < 100 && stored.getCount() == 0; i++) {
            stored.close();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            stored = store.sms(null);
        }
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        assertEquals("+14155550101", stored.getString(stored.getColumnIndex("address")));
        assertEquals("Running late, start without me.", stored.getString(stored.getColumnIndex("body")));
        assertEquals(1, stored.getInt(stored.getColumnIndex("type")));
        assertEquals(0, stored.getInt(stored.getColumnIndex("read")));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && Shadows.shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().get(0);
        String text = String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.contains("Running late, start without me."));
        assertTrue(text, text.contains("4155550101"));
    }

    /** A GSM SMS-DELIVER PDU from this number with this text (7-bit alphabet). */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                                    // no service centre
        out.write(0x04);                                    // SMS-DELIVER
        String digits = from.replace("+", "");
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2) {
            out.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        }
        out.write(0x00);                                    // protocol
        out.write(0x00);                                    // 7-bit alphabet
        out.write(new byte[]{0x62, 0x21, 0x11, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        out.write(text.length());
        int acc = 0;
        int bits = 0;
        for (char ch : text.toCharArray()) {
            acc |= (ch & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }
}
