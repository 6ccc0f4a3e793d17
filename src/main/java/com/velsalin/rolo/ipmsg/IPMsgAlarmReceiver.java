/*
 * Alarm receiver that falls back to plain SMS for an IP message. onReceive takes the message ID
 * from the "intent_ip_msg_id" extra and ignores a null intent or an empty ID. handleFailedMessage
 * loads the message from LogsDatabase and returns early if the status is already 30 or 40.
 * Otherwise it sends the text as SMS, records status 40, logs an analytics event and sends a local
 * "ip_msg_failed" broadcast carrying the ID.
 */
package com.velsalin.rolo.ipmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.util.Utilities;

public class IPMsgAlarmReceiver extends BroadcastReceiver {

    /**
     * Does nothing when the database has no message for this ID.
     */
    private void handleFailedMessage(String messageId) {

        IpMessage message = LogsDatabase.getInstance().getMessage(messageId);
        if(message == null) {
            return;
        }

        Utilities.log(5, "IP Msg alarm triggered: " + message.getMessageId() +  "|status: " + message.getStatus());

        if (message.getStatus() == 30 || message.getStatus() == 40) {   // delivered, or already sent as SMS
            return;
        }

        // Sends first and then stores status 40, so an alarm that fires again for this message
        // returns early above and sends no second SMS.
        Utilities.sendSms(ApplicationNekt.getAppContext(), message.getText(), message.getAddress());
        LogsDatabase.getInstance().updateStatus(message.getMessageId(), 40);

        //Track analytics event
        AnalyticsTracker.getInstance().trackEvent("rologram_msg_failed");

        // Local broadcast only, so receivers inside this app can react to the fallback using the
        // same ID extra.
        android.content.Intent intent = new android.content.Intent("ip_msg_failed");
        intent.putExtra("intent_ip_msg_id", message.getMessageId());
        LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).sendBroadcast(intent);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Utilities.log(5, "IP Msg alarm triggered");
        if (intent != null) {
            String messageId = intent.getStringExtra("intent_ip_msg_id");
            // Utilities.isEmpty2 screens the ID, so a missing extra skips the database lookup.
            if (!Utilities.isEmpty2(messageId)) {
                handleFailedMessage(messageId);
            }
        }
    }
}
