/*
 * Starts the app's network-dependent work when a connectivity broadcast arrives. It first needs
 * any connected network, and then a network the user allows: Wi-Fi always, and mobile data only
 * when the setting is 1. Only after both checks does it request a sync, connect messaging, run
 * queued tasks and uploads, and start a thread for background jobs and local contact sync.
 */
package com.velsalin.rolo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.attachments.AttachmentManager;
import com.velsalin.rolo.ipmsg.IPConnectionManager;
import com.velsalin.rolo.jobs.BackgroundTasks;
import com.velsalin.rolo.local.sync.LocalContactSync;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.ProfileNameUpdateTask;
import com.velsalin.rolo.util.Utilities;

public class InternetConnectionReceiver extends BroadcastReceiver {

    /**
     * Returns true only if the active network is connected and either the setting equals 1 or the
     * type name is "WIFI", ignoring case. For example, with setting 0 on a mobile connection it
     * returns false.
     */
    private boolean isConnectedOnAllowedNetwork(Context context) {
        int netInt = AppPreferences.getWifiOrMobileDataSetting();
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null) {
            Utilities.log(Log.WARN, "Connection inital state = " + activeNetwork.getState());
            if (activeNetwork.isConnected() &&
                    (netInt == 1 || activeNetwork.getTypeName().equalsIgnoreCase("WIFI"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any connected network passes here, whatever its type or the user's setting.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(SyncManager.getInstance().isBackgroundWorkBlocked()){
            return;
        }

        if (!isNetworkConnected(context)) {
            Utilities.log(Log.WARN, "Connection failed to connect @ InternetConnectionReceiver - Mobile data too");
            return;
        }

        // Runs for any connection. onPreferredNetworkConnected below runs only once the
        // allowed-network check has passed.
        Utilities.onNetworkConnected();
        if (!isConnectedOnAllowedNetwork(context)) {
            Utilities.log(Log.WARN, "Connection failed to connect @ InternetConnectionReceiver");
            return;
        }

        Utilities.onPreferredNetworkConnected();

        SyncManager.getInstance().requestSync();
        IPConnectionManager.getInstance().connect();

        // Runs a queued profile name update only when the preference flag is set.
        // executeOnExecutor places it on the shared pool so it does not hold up onReceive.
        if(AppPreferences.getBoolean("isProfileNameUpdateRequested")) {
            ProfileNameUpdateTask task =
                    new ProfileNameUpdateTask(ApplicationNekt.getAppContext(),null,null,170);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        Utilities.runPendingNetworkTasks();

        AttachmentManager.getInstance().startPendingUploads();


        // These steps run on their own thread so onReceive returns without waiting for them.
        Runnable runnable = new Runnable() {
            public void run() {
                BackgroundTasks.getInstance().runAll();
                Utilities.updateStats();

                //sync local contacts
                LocalContactSync.getInstance().sync();
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();

        // Called right after the thread starts, not after its jobs finish.
        Utilities.onConnectivityHandled();
    }

}
