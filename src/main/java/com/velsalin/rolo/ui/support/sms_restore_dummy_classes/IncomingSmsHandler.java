package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes incoming SMS into the telephony provider. After a stored row it shows notifications,
 * starts the bill scan and syncs the block log.
 */
public class IncomingSmsHandler extends AbstractSmsReceiver {

    /**
     * Holds one sender's message. Only body grows across parts. The date, status and subscription
     * come from the first part.
     */
    private static class PendingSms {
        String body;
        Long dateSent;
        int status;
        int subscriptionId;

        public PendingSms(SmsMessage sms, int subscriptionId) {
            body     = sms.getMessageBody();
            dateSent = sms.getTimestampMillis();
            status   = sms.getStatus();
            this.subscriptionId = subscriptionId;
        }
    }

    @Override
    public void onMessagesStored(Context context, Uri msgUri) {
        NotificationBuilder.getInstance().showUnreadSmsNotifications();
        SmsController.getInstance().notifyConversationsChanged();

        Utilities.startSmsBillScan();
        BlockManager.getInstance().syncBlockLog();
    }

    /**
     * Parses messages into a Map
     * @param intent SmsReceiver intent
     * @return A a map of (phone,sms) pairs. null if error
     */
    private Map<String, PendingSms> parseMessages(Intent intent) {
        if (intent == null || !intent.hasExtra("pdus")) return null;
        // The pdus extra is an array of raw byte[] PDUs, one per part.
        Object[] pdusObj = (Object[]) intent.getSerializableExtra("pdus");

        if(pdusObj == null || pdusObj.length == 0) return null;
        log("pdus length: "+ pdusObj.length);

        // build the message map from the pdu(s). A map is used instead of a
        // list because when multipart messages are sent, they're split into
        // multiple messages, but with the same originating address, so they
        // need to be appended together to be correctly displayed
        Map<String, PendingSms> pendingMsgs = new HashMap<>(pdusObj.length);

        SmsMessage[] messages = new SmsMessage[pdusObj.length];
        for (int i = 0; i < pdusObj.length; i++) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String format = intent.getStringExtra("format");
                messages[i] = SmsMessage.createFromPdu((byte[])pdusObj[i], format);
            } else {
                messages[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
            }

            // Check for the sender's address
            String address = messages[i].getOriginatingAddress();
            String maskedNo = null;

            // All parts with an empty sender share the key "Unknown sender".
            if(Utilities.isEmpty2(address)) {
                log("null address, setting to <Unknown sender>");
                address = "Unknown sender";
            } else {
                maskedNo = Utilities.maskPhoneNumber(address);
            }

            // Parts are grouped by sender in arrival order. A separate message from the same
            // sender in one broadcast is appended to the same body too.
            if (!pendingMsgs.containsKey(address)) {
                log("Received new message from " + maskedNo);
                // Defaults to -1 when the broadcast carries no subscription extra.
                int subId = intent.getIntExtra("subscription", -1);
                pendingMsgs.put(address, new PendingSms(messages[i], subId));
            } else {
                log("Received multipart SMS from " + maskedNo);
                // This is a multi-part message, we want to join the message bodies together.
                PendingSms tmp = pendingMsgs.get(address);
                tmp.body += messages[i].getMessageBody();
                pendingMsgs.put(address, tmp);
            }
        }

        return pendingMsgs;
    }

    /**
     * persists messages content into telephony provider
     * @param context provided context
     * @param intent SmsReceiver intent
     * @return Uri of the last written message
     */
    @Override
    public Uri storeMessages(Context context, Intent intent) {
        return persistMessages(context, parseMessages(intent));
    }

    private ContentValues buildContentValues(final String from, final PendingSms sms) {
        ContentValues values = new ContentValues();
        String address = (Utilities.isEmpty2(from))? "Unknown Sender" : from;
        values.put("address", address);
        values.put("body", sms.body);
        // date is the receipt time here. date_sent is the sender's timestamp from the first part.
        values.put("date", System.currentTimeMillis());
        values.put("date_sent", sms.dateSent);

        // A blocked sender's message is still stored, but it is marked read and counted as a block
        // event.
        if(BlockManager.getInstance().checkIncomingCall(address, false, true) ) {
            log("SMS from blocked no, marking read. no="+ Utilities.maskPhoneNumber(address));
            values.put("read", 1);
            AnalyticsTracker.getInstance().trackEvent("block_sms");
        } else {
            values.put("read", 0);
        }

        values.put("status", sms.status);
        // Type 1 is the provider's inbox type. New rows start unseen.
        values.put("type", 1);
        values.put("seen", 0);
        // The sub_id column is written only from API 22 on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            values.put("sub_id", sms.subscriptionId);
        }

        return values;
    }

    /**
     * Writes messages into telephony provider
     * @param pendingMsgs
     * @return URI to last stored message
     */
    private Uri persistMessages(Context context, Map<String, PendingSms> pendingMsgs) {
        if (pendingMsgs == null) return null;

        Uri storedMessageUri = null;
        // HashMap order is unspecified, so the returned URI belongs to an arbitrary sender. If the
        // last insert fails, null is returned even when earlier ones succeeded.
        for (String from : pendingMsgs.keySet()) {
            PendingSms sms = pendingMsgs.get(from);
            ContentValues values = buildContentValues(from, sms);

            /* finally store to telephony */
            storedMessageUri = context.getContentResolver()
                    .insert(Telephony.Sms.CONTENT_URI, values);
            if(storedMessageUri == null) {
                log("persistMsgs: insert failed. cv=" + values.toString());
            } else {
                log("persistMsgs: saved uri="+ storedMessageUri.toString());
            }
        }

        // The sync is started here and again in onReceive after the one-second pause.
        Utilities.startChromeSync();
        return storedMessageUri;
    }
}
