/*
 * Runs reminder handling when asked to through its input data. doWork reads the string array
 * stored under DELIVERY_SERVICE_KEY. Only if that array holds REMINDER_TO_OTHER_TAG does it go
 * through every reminder from ReminderManager and pass each one to SyncManager to be notified or
 * rescheduled according to its read count.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkerRemoteReminderNotifyService extends Worker {

    public static String DELIVERY_SERVICE_KEY = "rolo_delivery_service_key";
    public static String REMINDER_TO_OTHER_TAG = "reminder_to_other";

    /**
     * Returns a fresh list holding only REMINDER_TO_OTHER_TAG.
     */
    public static ArrayList<String> getReminderTags() {
        ArrayList<String> tags = new ArrayList<>();
        tags.add(REMINDER_TO_OTHER_TAG);
        return tags;
    }
    public WorkerRemoteReminderNotifyService(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    private void processPendingReminders() {
        Utilities.log(Log.WARN,"Pending reminder check : STARTED");
        ArrayList<ConversationInfo> conversationInfoList = ReminderManager.getInstance().getAllReminders();
        for (ConversationInfo conversationInfo : conversationInfoList) {
            // A read count of 1 sends the notification and 4 reschedules the reminder; any other
            // value leaves it untouched.
            if (conversationInfo.getReadCount() == 1) {
                SyncManager.getInstance().sendReminderNotification(conversationInfo);
            }else if(conversationInfo.getReadCount() == 4) {
                SyncManager.getInstance().rescheduleReminder(conversationInfo);
            }
        }
        Utilities.log(Log.WARN,"Pending reminder check : END");
    }

    @NonNull
    @Override
    public Result doWork() {
        Utilities.log(Log.WARN,"###### RWORK Remote reminder");
        List<String> keysList = Arrays.asList(getInputData().getStringArray(DELIVERY_SERVICE_KEY));
        if(keysList.contains(REMINDER_TO_OTHER_TAG))
        {
            processPendingReminders();
        }
        Utilities.log(Log.WARN,"###### RWORK Remote reminder done");
        return Result.SUCCESS;

    }
}
