/*
 * Handles SMS delivery reports. onMessageStatusUpdated decodes the report PDU into a status code
 * (0 delivered, 32 temporary failure, 64 permanent failure, -1 unreadable) and writes it onto the
 * matching row of the sent SMS table. It then shows a toast for final outcomes and posts the row
 * id and status to the callback held by SmsController on the main thread. The row id comes from
 * the intent's message_uri extra, or from the newest sent row when no uri can be parsed.
 */
package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

/**
 * Receives messages for notifying delivery status of sent messages.
 */
public class DeliveredReceiver extends com.klinker.android.send_message.DeliveredReceiver {

    @SuppressLint("DefaultLocale")
    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int result) {
        if(intent == null) return;

        log(Utilities.getIntentExtrasString(intent));

        // isDef only feeds the log below, but updateSentProvider applies the same permission
        // check, so without it msgId is null.
        boolean isDef    = Utilities.isSmsPermitted() ? true : false;
        int status       = extractStatus(intent) ;
        String msgId     = updateSentProvider(context, intent, status);

        log( String.format("res[%d] isDef[%s] msgId[%s] stat[%s]",
                      result, isDef, msgId, statusName(status)) );

        String addr      = intent.getStringExtra("address");
        showStatusToast(context, addr, status);

        // A null msgId (no permission, no id found, or a failed update) makes the listener receive
        // onSubmit instead of onSubmitted.
        notifyStatus(msgId, status);
    }

    /**
     *
     * @param context
     * @param addr
     * @param status  delivery status code
     * @return success ? 0 : 1
     */
    private int showStatusToast(Context context, String addr, int status) {
        // Only final outcomes raise a toast: 32 (pending) and -1 (unknown) return 0 silently, and
        // 1 is returned only when the address is missing.
        if(status != 0 && status != 64) return 0;

        if(addr != null) {
            addr = Utilities.stripPhoneFormatting(addr);
        }

        if(addr == null) {
            log("Failure raising toast, phoneno null");
            return 1;
        }

        /// show toast
        boolean r           = (status == 0);
        // Only status 0 counts as success, so 64 builds the failure text; a null contact name
        // makes buildToastText show the number alone.
        String contactName  = SmsController.getInstance().lookupContactName(addr);
        final String msg    = buildToastText(r, contactName, addr);

        // The toast is posted to the main looper, so it is shown from a thread with a Looper
        // whichever thread runs this callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ApplicationNekt.getAppContext(), msg, Toast.LENGTH_LONG).show();
            }
        });

        return 0;
    }

    /* update sent messages table with status */
    private String updateSentProvider(Context context, Intent intent, int status) {
        // Without isSmsPermitted no row is touched and null is returned, which later routes the
        // callback to onSubmit.
        if(!Utilities.isSmsPermitted()) return null;

        try {
            // Any failure below (no id, zero rows updated, or a provider exception) is logged by
            // the catch block and returned as null.
            String msgId = extractSmsId(getMessageUri(intent));
            if(msgId == null) {
                throw new Exception("MsgId null");
            }

            ContentValues cv = new ContentValues();
            cv.put("type",   2);
            cv.put("read",   1);
            // status is stored as a decimal string, e.g. 64 becomes "64"; error_code is added only
            // for a non-zero status, so a delivered row gets none.
            cv.put("status", String.valueOf(status));

            if(status != 0) {
                cv.put("error_code", status);
            }

            // The update matches _id only within the sent table, so an id from any other table
            // updates zero rows and throws below.
            int updatedRows = context.getContentResolver().update(
                                 Uri.parse("content://sms/sent"),
                                 cv,
                                 "_id=?", new String[] { msgId });

            if(updatedRows < 1) {
                throw new Exception("update: id="+msgId+", cv="+ cv.toString() );
            }

            return msgId;
        } catch(Exception e) {
            log("updateProvider: exception: "+e.getMessage());
            return null;
        }
    }

    /**
     *
     * @param intent status report intent
     * @return 0 if delivered, 32 on temporary failure, 64 on permanent failure, -1 on error
     */
    private int extractStatus(Intent intent) {
        byte[] pdu; String format;
        try {
            pdu = intent.getByteArrayExtra("pdu");
            format = intent.getStringExtra("format");
            // Only 3GPP PDUs are decoded; any other format, or any exception while reading the
            // extras, returns -1 through the catch block.
            if (!format.equals(SmsMessage.FORMAT_3GPP))
                throw new Exception("Unknown PDU format: " + format);

            SmsMessage sms = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sms = SmsMessage.createFromPdu(pdu, format);
            } else {
                sms = SmsMessage.createFromPdu(pdu);
            }

            // Only status reports carry a delivery status; any other PDU also ends in -1.
            if(!sms.isStatusReportMessage()) {
                throw new Exception("Status report absent");
            }

            int status = sms.getStatus();
            // Zero passes through as delivered, and any non-zero raw status is reduced to 32 or
            // 64.
            if (status != 0) {
                status = classifyFailure(status);
            }

            return status;
        } catch (Exception e) {
            log("extractStatus: " + e.getMessage());
            return -1;
        }
    }

    /*
     * reads 7 bit to check if temp / permanent error
     * see 3G TS 23.040 V2.0.0 (1999-06)
     */
    private int classifyFailure(int status) {
        // Shifting right by 6 and masking with 1 tests the bit worth 64: raw 0x41 gives 1 and
        // returns 64, while raw 0x21 gives 0 and returns 32.
        byte status7bit = (byte) ((status >> 6) & 0x1);
        if (status7bit == 1) {
            log("7th bit set, permanent failure per 3G TS 23.040 V2.0.0 (1999-06)");
            return 64;
        }
        log("7th bit not set, temporary failure per 3G TS 23.040 V2.0.0 (1999-06)");

        return 32;
    }

    /* extract and parse saved sms uri */
    private Uri getMessageUri(Intent intent) {
        try {
            Uri messageUri = Uri.parse(intent.getStringExtra("message_uri"));
            return (messageUri.equals(""))? null : messageUri;
        } catch(Exception e) {}
        return null;
    }

    private String statusName(int stat) {
        switch(stat) {
            case 0: return "Delivered";
            case 64: return "Not delivered";
            case 32: return "Pending";
            case -1: return "Unknown";
        }
        return "unknown-panic";
    }

    private String extractSmsId(Uri smsUri) {
        String id = null;
        if(smsUri != null) {
            id = smsUri.getLastPathSegment();
        } else {
            // take the last sent message avl. of course this is pretty shaky.
            log("extractSmsId: null uri? Fetching from table (unreliable)");
            // The fallback takes the first row of the sent table sorted by date descending, which
            // is the newest sent message, whichever message this report belongs to.
            Cursor lastC = ApplicationNekt.getAppContext().getContentResolver().
                        query(Uri.parse("content://sms/sent"),
                            null, null, null, "date desc");

            if(lastC != null && lastC.moveToFirst()) {
                id = lastC.getString(lastC.getColumnIndex("_id"));
                lastC.close();
            }
        }
        return id;
    }

    private String buildToastText(boolean r, String contactName, String phoneNo) {
        String status = "";
        String response = "";

        if (r) {
            status = ApplicationNekt.getAppContext().getString(R.string.sms_received);
        } else {
            status = ApplicationNekt.getAppContext().getString(R.string.sms_delivery_fail);
        }
        if (contactName == null) {
            response = status + " " + phoneNo;
        } else {
            response = status + " " + contactName + " [" + phoneNo + "]";
        }

        return response;
    }

    /**
     * notifies registered callback
     * @param msgId row id in telephony provider - may be null
     * @param status
     */
    private void notifyStatus(String msgId, int status) {
        // The callback is held by SmsController; if none is registered, nothing is posted.
        final Listeners.SubmitListener listener = SmsController.getInstance().getCallback();
        if(listener == null) return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null or empty msgId gives the id-less onSubmit; otherwise the row id and
                // status are passed on.
                if(Utilities.isEmpty2(msgId)) {
                    listener.onSubmit();
                } else {
                    listener.onSubmitted(msgId, status);
                }
            }
        });
    }

    private void log(String s) {
        Utilities.log(Log.WARN, "---> SMS DeliveredReceiver: "+s);
    }
}
