/*
 * Worker that runs the contact sync chosen by the roloSyncServiceType input from
 * RoloWorkScheduler.scheduleRoloSync, unless SyncManager reports background work blocked.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class WorkerRoloSync extends Worker {

    public WorkerRoloSync(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Utilities.log(Log.WARN, "###### RWORK Rolo sync import");
        if(SyncManager.getInstance().isBackgroundWorkBlocked())
            return Result.SUCCESS;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Data data = this.getInputData();
        // A missing key defaults to 1, a full contact sync. Values other than 1 and 5 fall through
        // the switch and do nothing, yet the work still reports success.
        int requestType = data.getInt("roloSyncServiceType", 1);
        Utilities.log(Log.WARN, "Rolo sync recieved intent - " + requestType);
        switch (requestType){
            case 1:
                SyncManager.getInstance().syncAllContacts();
                break;
            case 5:
                SyncManager.getInstance().exportSingleContact();
                break;
        }
        Utilities.log(Log.WARN, "###### RWORK Rolo sync import done");
        return Result.SUCCESS;
    }
}
