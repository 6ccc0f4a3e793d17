/*
 * Worker that exports contacts through SyncManager and skips the export while background work is
 * blocked; both paths report success, so WorkManager never retries it.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class WorkerRoloSyncExport extends Worker {

    public WorkerRoloSyncExport(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Utilities.log(Log.WARN, "###### RWORK Rolo sync export");
        if(SyncManager.getInstance().isBackgroundWorkBlocked())
            return Result.SUCCESS;
        SyncManager.getInstance().exportContacts();
        Utilities.log(Log.WARN, "###### RWORK Rolo sync export done");
        return Result.SUCCESS;
    }
}
