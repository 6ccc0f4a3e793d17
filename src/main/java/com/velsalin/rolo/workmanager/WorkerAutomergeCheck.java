/*
 * Background job that runs the contact automerge: if the stored system setup level is already 109
 * or higher, it cancels its own scheduling through RoloWorkScheduler and exits, otherwise it calls
 * SyncManager.runAutomerge.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class WorkerAutomergeCheck extends Worker {

    public WorkerAutomergeCheck(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Utilities.log(5, "###### RWORK automerge check");

        // Once the setup level has reached 109, cancelling the work keeps later scheduled runs
        // from starting, and the job still reports success.
        if (AppPreferences.getSystemSetup() >= 109) {
            Utilities.log(5, "###### RWORK Automerge already completed");

            RoloWorkScheduler.cancelAutomerge();
            return Result.SUCCESS;
        }

        SyncManager.getInstance().runAutomerge();

        Utilities.log(5, "###### RWORK automerge Done");

        return Result.SUCCESS;
    }
}
