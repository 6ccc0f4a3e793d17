/*
 * Queues an optional new IP message from the input data and then tries to send every stored IP
 * message once. A new message is stored and announced with an ip_msg_send broadcast before the
 * send loop. Each message that is sent gets status 20 and an ip_msg_sent broadcast, while unsent
 * messages keep their stored status.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.ipmsg.IpMessage;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class WorkerIPMessageService extends Worker {

    public WorkerIPMessageService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Utilities.log(Log.WARN, "###### RWORK IP MEssage service");
        IpMessage message = new IpMessage();
        String queuedId = null;
        String phone = getInputData().getString(RoloWorkScheduler.EXTRA_PHONE);
        // A new message is built only when the phone extra is non-empty. Missing time, status and
        // type extras default to the current time, 10 and 200.
        if (!Utilities.isEmpty2(phone)) {
            message.setText(phone);
            message.setAddress(getInputData().getString(RoloWorkScheduler.EXTRA_MSG));
            message.setTimestamp(getInputData().getLong(RoloWorkScheduler.EXTRA_TIME, System.currentTimeMillis()));
            message.setMessageId(getInputData().getString(RoloWorkScheduler.EXTRA_MSG_ID));
            message.setStatus(getInputData().getInt(RoloWorkScheduler.EXTRA_STATUS, 10));
            message.setRetryCount(getInputData().getInt(RoloWorkScheduler.EXTRA_TYPE, 200));
            String recordId = getInputData().getString(RoloWorkScheduler.EXTRA_REC_ID);
            LogsDatabase.getInstance().insertIpMessage(message, recordId);
            // Remembered so the send loop can tell the just-queued message from older ones. It
            // stays null when nothing was queued, and then no timeout is scheduled.
            queuedId = message.getMessageId();
            Intent intent = new Intent("ip_msg_send");
            intent.putExtra("intent_ip_msg_id", message.getMessageId());
            LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).sendBroadcast(intent);
        }

        ArrayList<IpMessage> messages = LogsDatabase.getInstance().getAllMessages();
        if (messages != null && messages.size() > 0) {
            for (IpMessage ipMessage : messages) {
                boolean sent = IpMsgManager.getInstance().sendIpMsg(ipMessage);
                if (IpMsgManager.getInstance().isPriorityOption()) {
                    // one timeout per message, set when it is queued; those still waiting have theirs
                    if (ipMessage.getMessageId().equals(queuedId)) {
                        IpMsgManager.getInstance().scheduleTimeout(ipMessage);
                    }
                } else {
                    // Without the priority option, a failed send while offline enables the
                    // internet receiver; a failed send while connected registers nothing.
                    if (!sent && !Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
                        Utilities.enableInternetReceiver();
                        Utilities.log(Log.WARN, "IP Msg connectivity callback registered.");
                    }

                }
                if (sent) {
                    LogsDatabase.getInstance().updateStatus(ipMessage.getMessageId(), 20);
                    Intent intent = new Intent("ip_msg_sent");
                    intent.putExtra("intent_ip_msg_id", ipMessage.getMessageId());
                    LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).sendBroadcast(intent);
                }
            }
        }
        Utilities.log(Log.WARN, "###### RWORK IP MEssage service done");
        return Result.SUCCESS;
    }
}
