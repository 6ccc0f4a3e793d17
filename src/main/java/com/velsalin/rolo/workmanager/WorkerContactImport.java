/*
 * Runs a contact import or sync for one network, or a due-time sync of all networks, as background
 * work. It then keeps scanning for networks whose import is pending, refreshes names and photos
 * when a flag asks for it, and starts follow-up work. doWork reads the request from the input
 * data, keeps the force flag in a field and calls runImport, which sets the shared repository
 * field that processImport and the scans rely on. processImport is where a network's sync is
 * actually started, and it sets networkUpdated, which decides at the end whether the contact cache
 * is rescheduled.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.ErrorCode;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FeatureInitializer;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.support.SmsScanController;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class WorkerContactImport extends Worker {

    /**
     * Assigned at the start of runImport. processImport and the scans dereference it, so they must
     * only run after that assignment.
     */
    ContactSyncManager repository ;
    boolean importStarted = false;
    /**
     * Copied from the input data in doWork and read by syncAllNetworks, where true makes every
     * network with a token sync regardless of its timestamp.
     */
    boolean forceSyncAll = false;
    /**
     * Reset to false in doWork before each run and set by processImport once a sync is started.
     * runImport reads it at the end to decide whether to schedule the contact cache reload.
     */
    boolean networkUpdated = false;

    public WorkerContactImport(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }


    /**
     * Starts an import (isSync false) or a sync (isSync true) for one network and returns true
     * when one was started, whatever error code syncNetwork reports. It returns false for the four
     * excluded duration values, or when the token is empty for any network other than 1001, which
     * is let through without a token. The true result is what keeps the pending loop in runImport
     * going.
     */
    private boolean processImport(MediaClip record, boolean isSync) {
        // these networks are never imported or synced here
        if (record.getDuration() != 1008
                && record.getDuration() != 1002
                && record.getDuration() != 1009
                && record.getDuration() != 1007) {
            Utilities.log(Log.WARN, "Import/sync/restart for "+ record.getDuration());
            ErrorCode errCode;
            String token = repository.getAccessToken(record.getDuration(), record.getArtist());
            if (Utilities.isEmpty2(token)) {
                if (record.getDuration() != 1001) {
                    Utilities.log(Log.WARN, "Received empty token, we cannot restart");
                    return false;
                }
            }
            // Set before the sync call, so the cache is rescheduled even if syncNetwork then
            // reports an error.
            networkUpdated = true;
            errCode = repository.syncNetwork(record, isSync);
            Utilities.log(Log.WARN, "NW " + Utilities.getSourceName(record.getDuration()) + " sync: " + isSync + " errcode: "+errCode);
            return true;
        }

        return false;


    }

    /**
     * Runs each one-off maintenance task whose preference flag is set and removes the flag only
     * after the task's work. A task that throws therefore leaves its flag set and runs again on
     * the next run.
     */
    private void runCleanupTasks() {
        if(AppPreferences.getBoolean3("KEY_WHATSAPP_CLEANUP_PENDING")){
            Utilities.log(Log.WARN, "Whatsapp: Cleanup Started");
            ContactStore.getInstance().deleteNetworkContacts(1009);
            Utilities.log(Log.WARN, "Whatsapp: Cleanup completed");
            AppPreferences.remove("KEY_WHATSAPP_CLEANUP_PENDING");
        }

        // AMAZON DIALIN NUMBERS REFORMAT
        if (AppPreferences.getBoolean3("KEY_AMAZON_DIAL_IN_FIX_REQD")){
            ContactStore.getInstance().fixAmazonChimeNumbers();
            AppPreferences.remove("KEY_AMAZON_DIAL_IN_FIX_REQD");
        }


    }

    /**
     * Only asks ContactSyncManager to update the self profile photo; finishRefresh calls it once
     * near the end of runImport.
     */
    private void flushContacts() {
        ContactSyncManager.getInstance().updateSelfProfilePhoto();
    }

    private void clearUpgradeFlags() {
        AppPreferences.remove("KEY_UPGRADE_IN_PROGRESS");
        AppPreferences.remove("KEY_UPGRADE_DEFAULT_IN_PROGRESS");
    }

    private void finishRefresh(){
        flushContacts();
    }

    /**
     * Calls the upgrade check of FeatureInitializer; doWork runs it before the cleanup tasks.
     */
    private void stopSyncService() {
        FeatureInitializer.getInstance().checkAppUpgrade();
    }


    /**
     * The non-short-circuit | makes all three scans run on every call, even when an earlier scan
     * already started an import. The result is true if any scan reported one.
     */
    private boolean processAllPending() {
        return processPendingSocialImports() | processInterruptedImports() | processPendingImports();
    }

    /**
     * Syncs each known network that has a token and is due. Sources with duration 1003 or 1004 use
     * the social sync interval, all others use the third-party interval, and forceSyncAll skips
     * the timing check. Only a null token is skipped here; an empty one is still passed on, and
     * processImport rejects it unless the network is 1001.
     */
    private void syncAllNetworks() {
        ArrayList<MediaClip> networks;
        networks = ContactStore.getInstance().getAllSources();
        if (networks == null) {
            Utilities.log(Log.WARN, "#### not able to sync all nw ####");
            return;
        }
        for (MediaClip record : networks) {
            String token = repository.getAccessToken(record.getDuration(), record.getArtist());
            if (token == null) {
                continue;
            }
            boolean needSync = false;
            if (!forceSyncAll) {
                if (record.getDuration() != 1003 && record.getDuration() != 1004) {
                    if (Utilities.isTimeToUpdate(record.getTimestamp(), Utilities.getThirdPartySyncIntervalMs())) {
                        needSync = true;
                    }
                } else {
                    if (Utilities.isTimeToUpdate(record.getTimestamp(), Utilities.getSocialSyncIntervalMs())) {
                        needSync = true;
                    }
                }
            } else {
                needSync = true;
            }
            if (needSync) {
                processImport(record, true);
            }
        }
    }


    /**
     * Passes every network whose width is 201 to processImport as a sync. The only value it
     * returns is ERR_CODE_SUCCESS.
     */
    private ErrorCode retryFailedSyncs() {
        ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
        for (MediaClip record : networks) {
            if (record.getWidth() == 201) {
                String token = repository.getAccessToken(record.getDuration(), record.getArtist());
                if (Utilities.isEmpty2(token) && token == null && record.getDuration() != 1001) {
                    continue;
                }

                processImport(record, true);
            }
        }
        return ErrorCode.ERR_CODE_SUCCESS;
    }

    /**
     * Starts imports for networks of duration 1003 or 1004 that have width 200 and reports whether
     * any was started.
     */
    private boolean processPendingSocialImports(){
        Utilities.log(Log.WARN, "Checking processPendingSocialImports ");
        boolean found = false;
        ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
        for (MediaClip network : networks) {
            if (network.getDuration() == 1003 || network.getDuration() == 1004) {
                if (network.getWidth() == 200) {
                    found |= processImport(network, false);
                }
            }
        }

        return found;
    }


    /**
     * Restarts each network with width 204 but returns false regardless, so these restarts alone
     * never make the pending loop in runImport repeat.
     */
    private boolean processInterruptedImports(){
        Utilities.log(Log.WARN, "Checking processInterruptedImports ");
        ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
        for (MediaClip network : networks) {
            if (network.getWidth() == 204) {
                processImport(network, false);
            }
        }

        return false;
    }


    /**
     * Starts an import for every network with width 200, whatever its duration, and reports
     * whether any was started.
     */
    private boolean processPendingImports(){
        Utilities.log(Log.WARN, "Checking processPendingImports ");
        boolean process = false;
        ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
        for (MediaClip network : networks) {
            if (network.getWidth() == 200) {
                process |= processImport(network, false);
            }
        }

        return process;
    }

    /**
     * isImport is true only when neither isSync nor isSyncAll is set. With isSyncAll alone, all
     * due networks are synced. Otherwise the network looked up by networkId is processed: as a
     * sync when isSync is true, even if isSyncAll is also true, and as an import otherwise.
     */
    public void runImport(String networkId, boolean isSync, boolean isSyncAll, boolean isForceSyncAll) {

        repository =  ContactSyncManager.getInstance();
        boolean isImport = false;
        if (isSync || isSyncAll) {
            isImport = false;
        } else {
            isImport = true;
        }
        // Networks are loaded before the retry and import steps that query the repository.
        ContactSyncManager.getInstance().loadNetworks();
        Utilities.log(Log.WARN, "received network id : " + networkId);
        Utilities.log(Log.WARN, "Contact import service: isImport: " + isImport + " isSync: " + isSync + " isSyncAll: " + isSyncAll + " isForceSyncAll: "
            + forceSyncAll);

        ErrorCode errCode = retryFailedSyncs();
        if (errCode != ErrorCode.ERR_CODE_SUCCESS) {
            Utilities.log(Log.WARN, "!!!!! Not able to initiate import/sync exiting !!!!!!");
            return;
        } else {
            if (!isImport && !isSync) {
                syncAllNetworks();
            } else {
                MediaClip network = ContactStore.getInstance().getNetworkByKey(networkId);
                processImport(network, isSync);
                importStarted = true;
            }
        }

        Utilities.log(Log.WARN, "Contact import service: Completed");

        // Repeats the three scans until a whole pass starts no import.
        while (true) {

            if (!processAllPending()) {
                break;
            }
        }
        // The flag is removed only after resyncContacts returns, so a throw there leaves it set
        // for the next run.
        if (AppPreferences.getBoolean3("NEED_TO_REFRESH_ALL_CONTACT_NAME_AND_PHOTO")){
            Utilities.log(Log.WARN, "================== updating all names");
            ContactSyncManager.getInstance().resyncContacts();
            AppPreferences.remove("NEED_TO_REFRESH_ALL_CONTACT_NAME_AND_PHOTO");
        }
        finishRefresh();

        if (networkUpdated) {
            RoloWorkScheduler.scheduleContactCache();
        } else {
            Utilities.log(Log.WARN, "========= Not reloading cache, no nw is updated.");
        }

        String classType = "---> (ContactImportService) requesting maiden scan for ezReminders";
        Utilities.log(Log.WARN, classType);
        SmsScanController.runMaidenScan();

        Utilities.importReferrerData();
        SyncManager.getInstance().requestSync();
    }

    /**
     * Returns FAILURE without doing anything when SyncManager is busy. Otherwise the order is
     * upgrade check, one-off cleanups, remote config fetch, then the import itself. The
     * upgrade-in-progress flags are cleared only after runImport returns, and onWorkFinished then
     * tells SyncManager the run is over.
     */
    @NonNull
    @Override
    public Result doWork() {

        Utilities.log(Log.WARN, "RWORK %%%% contact import service started. %%%%");
        if (SyncManager.getInstance().isBusy()) {
            return Result.FAILURE;
        }
        stopSyncService();
        runCleanupTasks();

        RemoteConfigManager.getInstance().fetchRemoteConfig();

        // Cleared here so the cache decision at the end of runImport reflects only this run.
        networkUpdated = false;
        String networkId = getInputData().getString(RoloWorkScheduler.EXTRA_RECORD);
        boolean isSync = getInputData().getBoolean(RoloWorkScheduler.EXTRA_IS_SYNC, false);
        boolean isSyncAll = getInputData().getBoolean(RoloWorkScheduler.EXTRA_IS_SYNC_ALL, false);
        // Kept in the field because syncAllNetworks reads it rather than taking it as a parameter.
        forceSyncAll = getInputData().getBoolean(RoloWorkScheduler.EXTRA_IS_FORCE_SYNC, false);


        runImport(networkId, isSync, isSyncAll, forceSyncAll);

        clearUpgradeFlags();

        SyncManager.getInstance().onWorkFinished();
        Utilities.log(Log.WARN, "###### RWORK contact import service Done");
        return Result.SUCCESS;
    }


}
