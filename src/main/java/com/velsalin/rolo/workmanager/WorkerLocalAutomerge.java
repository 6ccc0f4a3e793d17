/*
 * Merges duplicate local contacts as a background work item, inside one database transaction.
 * doWork skips the run while a sync is busy or queued, and runAutomerge also skips it while
 * contacts are syncing or the app is paused. mergeEligibleContacts matches each active contact id
 * against all keys, gathers the ids found as matches, and saves the contact counts for the result
 * screen. runAutomerge then reports the outcome to SyncManager. doWork and runAutomerge set the
 * contactCache and merger fields, and mergeEligibleContacts needs both to be set before it runs.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.IdHelper;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.match.NameMatcher;
import com.velsalin.rolo.match.RecognitionMerger;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class WorkerLocalAutomerge extends Worker {

    ContactStore contactCache;
    NameMatcher mergeResult;
    RecognitionMerger merger;

    public WorkerLocalAutomerge(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Checked once before the transaction and again after each contact, so a sync starting or the
     * app pausing mid-run stops the loop.
     */
    private boolean isAutomergeAllowed() {
        boolean contactsSynced = this.contactCache.hasSyncedContacts(); //cannot run automerge if contacts are being synced

        if(contactsSynced || ApplicationNekt.isPaused){
            return false;
        } else {
            return true;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // not while a sync runs or is yet to start (the import asks for one just before this): its pull would
        // write the rows it exported back over the matches found here
        if (SyncManager.getInstance().isBusy() || RoloWorkScheduler.isWorkActive("RWORK_TAG_ROLO_SYNC")) {
            // A skipped run still reports success, so the work is not retried; a later scheduling
            // has to run the merge.
            return Result.SUCCESS;
        }
        contactCache = ContactStore.getInstance();
        Utilities.log(Log.WARN, "###### RWORK Local automerge");
        runAutomerge();
        Utilities.log(Log.WARN, "###### RWORK Local automerge done");
        return Result.SUCCESS;
    }

    /**
     * success stays false only if mergeEligibleContacts throws; the transaction is then rolled
     * back and the failure path also tells ContactCache the automerge has completed.
     */
    public void runAutomerge() {
        boolean success = false;
        if (isAutomergeAllowed()) {
            merger = new RecognitionMerger();
            try {
                IdHelper.getDatabase().beginTransactionSafely();
                success = mergeEligibleContacts();
                IdHelper.getDatabase().commitTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(Log.WARN, "AUTOMERGEALL: " + e.getLocalizedMessage());
                IdHelper.getDatabase().rollbackTransaction();
            }
            if (success) {
                SyncManager.getInstance().onMergeSuccess();
            } else {
                SyncManager.getInstance().onMergeFailed();
                ContactCache.getInstance().notifyAutomergeCompleted();
            }
            Utilities.log(Log.WARN, "automerge service completed");
        } else {
            String classType = "automerge service not eligible to start";
            Utilities.log(Log.WARN, classType);
        }
    }

    /**
     * Returns true whenever the loop finishes without throwing, even when it breaks early; the
     * timestamp and counts below are still written in that case.
     */
    public boolean mergeEligibleContacts() {
        mergeResult = new NameMatcher();
        boolean success = false;
        ArrayList<String> activeIds = this.contactCache.getAllActiveContactIds();
        ArrayList<String> allKeys = this.contactCache.getAllKeys2();

        NameMatcher tempMergeResult = new NameMatcher();
        // the contacts found to be likely duplicates of one merged before them
        HashSet<String> duplicates = new HashSet<>();

        final String classType = "Num Contacts eligible for Automerge: " + activeIds.size();
        Utilities.log(Log.WARN, classType);
        for (int count = 0; count < activeIds.size(); ++count) {
            String currentId = activeIds.get(count);

            // Merging is done by RecognitionMerger for each id against every key; the matches it
            // leaves in the store are read back on the next line.
            this.merger.mergeWithCandidates(currentId, allKeys, tempMergeResult, false);
            String matches = this.contactCache.getMatchesAndScores(currentId)[0];
            // A contact already marked as a duplicate adds none of its own matches. For example,
            // if A matches "B,C", then duplicates holds {B, C}, and B's matches are ignored when B
            // comes up.
            if (!duplicates.contains(currentId) && !Utilities.isEmpty2(matches)) {
                duplicates.addAll(Arrays.asList(matches.split(",")));
            }

            IdHelper.getDatabase().yieldIfContended();
            if (isAutomergeAllowed()) {
                // Logs progress after indexes 50, 100, 150 and so on, never at index 0.
                if (count % 50 == 0 && count != 0) {
                    Utilities.log(Log.WARN, "Automerge completed " + count + " of " + activeIds.size());
                }
            } else {
                Utilities.log(Log.WARN, "Manual automerge flag set, exiting");
                break;
            }
        }
        success = true;

        SettingsDao.getInstance().putLongWithSync("lastAutoMerge", System.currentTimeMillis(), true);
        // the merge result screen's counts: raw contacts (before merging), contacts now, and contacts
        // once the duplicates found are merged too
        int contactCount = this.contactCache.getTotalContactsCount();
        AppPreferences.putInt("total_raw_ctc_count", this.contactCache.getTotalRawContactsCount());
        AppPreferences.putInt("total_ctc_count", contactCount);
        // With 10 contacts and duplicates {B, C}, this stores 8.
        AppPreferences.putInt("optimize_ctc_count", contactCount - duplicates.size());
        AnalyticsTracker.getInstance().logCtcStats();


        if (success) {
            // A contact cache reload is scheduled only when there was at least one active id to
            // process.
            if (activeIds.size() > 0) {
                RoloWorkScheduler.scheduleContactCache();
            } else {
                Utilities.log(Log.WARN, "========= Not reloading cache, auto merge did not update any contact.");
            }
        }
        return success;
    }
}
