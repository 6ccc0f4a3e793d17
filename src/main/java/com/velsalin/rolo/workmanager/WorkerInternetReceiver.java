/*
 * Runs when connectivity may have returned and restarts the app's network-dependent work. doWork
 * first checks for any connected network, then for one that the user's Wi-Fi or mobile-data
 * setting allows. It returns RETRY, so WorkManager reschedules it, when either check fails. Only
 * after both checks pass does it start uploads, sync, IP message flushing and the other pending
 * tasks.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.pushdata.PendingEventsManager;
import com.velsalin.rolo.billing.PaymentManager;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class WorkerInternetReceiver extends Worker {
    public WorkerInternetReceiver(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * A setting of 1 accepts any connected network; any other value accepts only a network whose
     * type name is WIFI, ignoring case. For example, a phone on mobile data with setting 0 gets
     * false.
     */
    private boolean isNetworkUsable(Context ctx) {
        int wifiOrMobileDataSetting = AppPreferences.getWifiOrMobileDataSetting();
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            Utilities.log(Log.WARN, "Connection inital state = " + activeNetwork.getState());
            if (activeNetwork.isConnected()) {
                boolean acceptMobileData = (wifiOrMobileDataSetting == 1) ? true : false;
                boolean isUsingWifi = activeNetwork.getTypeName().equalsIgnoreCase("WIFI") ? true : false;
                if (acceptMobileData || isUsingWifi) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Only asks whether the active network is connected, ignoring the data setting. No active
     * network counts as not connected.
     */
    private boolean isConnected(Context ctx) {

        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.isConnected();
        }
        return false;
    }
    @NonNull
    @Override
    public Result doWork() {
        Utilities.log(Log.WARN, "###### RWORK Internet receiver");
        // A busy SyncManager ends the work as SUCCESS, so it is not retried for this trigger.
        if (SyncManager.getInstance().isBusy()) {
            return Result.SUCCESS;
        }

        if (!isConnected(ApplicationNekt.getAppContext())) {
            String classType = "Connection failed to connect @ InternetConnectionReceiver - Mobile data too";
            Utilities.log(Log.WARN, classType);
            return Result.RETRY;
        }

        // Reminder notifications start once any connection exists, before the Wi-Fi-only check, so
        // they also start on a run that then fails that check and retries.
        Utilities.startReminderNotify();

        if (!isNetworkUsable(ApplicationNekt.getAppContext())) {
            String classType = "Connection failed to connect @ InternetConnectionReceiver";
            Utilities.log(Log.WARN, classType);
            return Result.RETRY;
        }

        Utilities.startPhotoUploadService();

        SyncManager.getInstance().requestSync();

        // ip message
        IpMsgManager.getInstance().flushQueue();

        // A profile name update request triggers refreshSync in addition to the requestSync above.
        // The flag is not cleared here.
        if (AppPreferences.getBoolean3("isProfileNameUpdateRequested")){
            SyncManager.getInstance().refreshSync();
        }
        Utilities.startPhotoSetService();

        ReminderManager.getInstance().scheduleBackgroundWork();
        PaymentManager.getInstance().refreshPaymentState();
        Utilities.processBizCards();
        PendingEventsManager.getInstance().uploadPendingEvents();
        Utilities.log(Log.WARN, "###### RWORK Internet receiver done");

        return Result.SUCCESS;
    }
}
