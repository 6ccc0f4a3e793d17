package com.velsalin.rolo.messages;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * The phone's SMS service for Robolectric's SmsManager, which has none to ask how to split a text:
 * a text goes as one part of up to 160 characters, longer ones in parts of 153, as GSM splits
 * them. Sending is recorded by Robolectric's ShadowSmsManager.
 */
@Implements(SmsManager.class)
public class PhoneSmsService extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= 160) {
            parts.add(text);
            return parts;
        }
        for (int i = 0; i < text.length(); i += 153) {
            parts.add(text.substring(i, Math.min(text.length(), i + 153)));
        }
        return parts;
    }
}
