/*
 * Background job that reloads ContactStore profiles and then the ContactCache. It skips the reload
 * while SyncManager reports busy or while ContactStore.hasSyncedContacts returns true.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class WorkerContactCache extends Worker {

    public WorkerContactCache(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Utilities.log(5, "###### RWORK Cache service");

        if (SyncManager.getInstance().isBusy()) {
            return Result.SUCCESS;
        }

        // The reload happens only when hasSyncedContacts is false; a true result is logged as a
        // network import in progress, and profiles are always loaded before the cache.
        boolean refreshCache = !(ContactStore.getInstance().hasSyncedContacts());
        if (refreshCache) {
            ContactStore.getInstance().loadProfiles();
            ContactCache.getInstance().loadCache();
        } else {
            Utilities.log(5, "Not refreshing cache, network import is going on");
        }

        Utilities.log(5, "###### RWORK Cache service Done");

        return Result.SUCCESS;
    }
}
