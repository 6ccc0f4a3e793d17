/*
 * Handles respond-via-message requests, such as quick text replies to an incoming call.
 * onHandleIntent checks the action, takes the text from EXTRA_TEXT and the recipients from the
 * data uri, splits them on semicolons and sends the same text to each recipient through
 * SmsController. Requests with any other action, no extras, empty text or no recipients are logged
 * and dropped.
 */
package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

public class HeadlessSmsSendService extends IntentService {

    /**
     * IntentService runs onHandleIntent on its own worker thread, and the name passed here labels
     * that thread.
     */
    public HeadlessSmsSendService() {
        super("HeadlessSmsSendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log("New send request");
        String action = intent.getAction();
        if (!TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action)) {
            log("Unknown intent action, doing nothing");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        String body = bundle.getString(Intent.EXTRA_TEXT);
        if (Utilities.isEmpty2(body)) {
            log("Empty body, doing nothing");
            return;
        }

        Uri recipientUri = intent.getData();
        String rawRecipients = getRecipientsFromUri(recipientUri);
        if (Utilities.isEmpty2(rawRecipients)) {
            log("Empty body, doing nothing");
            return;
        }
        String[] recipients = TextUtils.split(rawRecipients, ";");
        sendToRecipients(recipients, body);
    }

    private void sendToRecipients(String[] recipients, String body) {
        // Each recipient gets a separate send call, and the three trailing arguments are passed as
        // null.
        for (String recipient : recipients) {
            log("Sending using Rolo to " + recipient);
            SmsController.getInstance().sendViaRolo(
                    ApplicationNekt.getAppContext(),
                    recipient,
                    body,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Extracts the recipients from the SMS/SMS-like Uri
     * @param uri
     * @return Recipients separated by ";"
     */
    public static String getRecipientsFromUri(Uri uri) {
        // For smsto:123;456?body=hi, the scheme-specific part is 123;456?body=hi, which is cut at
        // '?' to 123;456 and later split into two recipients; a part without '?' is returned
        // whole.
        String schemeSpecific = uri.getSchemeSpecificPart();

        // pick the phone numbers section and ignore rest of it
        int endIndex = schemeSpecific.indexOf('?');
        if (endIndex != -1) {
            schemeSpecific = schemeSpecific.substring(0, endIndex);
        }
        return schemeSpecific;
    }

    private void log(String s) {
        Utilities.log(Log.WARN, "---> HeadlessSms: "+s);
    }
}
