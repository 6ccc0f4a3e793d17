/*
 * Tracks the progress of one restore run, for call logs or SMS depending on kind, and mirrors its
 * counters into AppPreferences under kind-specific keys so an interrupted run can be resumed.
 * startSession either resets the counters or reloads the saved ones, depending on a persisted
 * running flag, and sets that flag. The increment methods save after every change and can
 * broadcast progress locally; endSession clears the flag and sends a final broadcast.
 */
package com.velsalin.rolo.background;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

public class RestoreSession {

    /**
     * 0 while a session runs and 1 after endSession; it is sent as the last slot of each progress
     * broadcast.
     */
    private int state;
    private int kind;
    private int total;
    private int skippedCount;
    private long startTime;
    private int doneCount;
    private int dupCount;
    private int restoredCount;
    private long endTime;
    private boolean reportProgress;

    /**
     * This constructor leaves total at 0 and startTime unset; counters come from loadState or
     * startSession.
     */
    public RestoreSession(int kind) {
        this.kind = kind;
    }

    public RestoreSession(int kind, int total) {
        this.kind = kind;
        this.total = total;
        startTime = System.currentTimeMillis();
        audit("Total items to restore" + this.total);
    }

    /**
     * Writes the zeroed counters to preferences at once, so a later resume cannot pick up numbers
     * from an older run.
     */
    private void resetCounters(int total) {
        this.total = total;
        this.state = 0;
        this.restoredCount = 0;
        this.dupCount = 0;
        this.doneCount = 0;
        saveCounters();
    }

    private void audit(String str) {
        Utilities.writeLog("AUDIT: " + str);
    }

    /**
     * The running flag persists across process restarts and is what checkResuming later reads.
     */
    private void setRunning(boolean running) {
        String key;

        if (isCallLog())
            key = "CallLogRestoreServiceRunningStatus";
        else
            key = "SmsRestoreServiceStatus";
        AppPreferences.putBoolean(key, running);
        audit("Setting restore running status, key[" + key + "] value[" + running + "]");
    }

    private boolean checkResuming() {
        String key;
        if (isCallLog())
            key = "CallLogRestoreServiceRunningStatus";
        else
            key = "SmsRestoreServiceStatus";

        audit("isResuming: " + AppPreferences.getBoolean2(key, false));
        return AppPreferences.getBoolean2(key, false);

    }

    /**
     * A kind of 333 selects the call-log keys and actions; any other value selects the SMS ones.
     */
    private boolean isCallLog() {
        return this.kind == 333;
    }

    private void restoreLastSession() {
        String progressKey, dupKey, totalkey;
        if (isCallLog()) {
            progressKey = "CallLogRestoreServiceDoneSoFar";
            dupKey = "CallLogRestoreServiceDupFoundSoFar";
            totalkey = "CallLogRestoreServiceTotalToRestore";
        } else {
            progressKey = "SmsRestoreServiceDoneSoFar";
            dupKey = "SmsRestoreServiceDupFoundSoFar";
            totalkey = "SmsRestoreServiceTotalToRestore";
        }
        total = AppPreferences.getInt3(totalkey, 0);
        dupCount = AppPreferences.getInt3(dupKey, 0);
        doneCount = AppPreferences.getInt3(progressKey, 0);
        // restoredCount is the larger of the two counts: with 40 done and 55 duplicates it becomes
        // 55.
        restoredCount = doneCount > dupCount ? doneCount : dupCount;
        audit(String.format("Resetting to last session with values [%d %d %d %d", total, dupCount, doneCount, restoredCount));


    }

    /**
     * Loads the saved counters into this object and returns 1 if the persisted running flag is
     * set, otherwise 0.
     */
    public int loadState() {
        String progressKey, dupKey, totalKey;
        if (isCallLog()) {
            progressKey = "CallLogRestoreServiceDoneSoFar";
            dupKey = "CallLogRestoreServiceDupFoundSoFar";
            totalKey = "CallLogRestoreServiceTotalToRestore";
        } else {
            progressKey = "SmsRestoreServiceDoneSoFar";
            dupKey = "SmsRestoreServiceDupFoundSoFar";
            totalKey = "SmsRestoreServiceTotalToRestore";
        }
        total = AppPreferences.getInt3(totalKey, 0);
        dupCount = AppPreferences.getInt3(dupKey, 0);
        doneCount = AppPreferences.getInt3(progressKey, 0);
        restoredCount = doneCount > dupCount ? doneCount : dupCount;


        return checkResuming() ? 1 : 0;


    }

    /**
     * Returns the count to resume from: 0 after a reset, or the restored maximum of done and
     * duplicate counts when continuing a run.
     */
    public int startSession(int total, boolean isIntentAction) {
        audit("Starting session");
        state = 0;
        // An explicit intent action always forces a fresh start, even when the running flag says a
        // run was interrupted.
        if (isIntentAction || checkResuming() == false) {
            resetCounters(total);
        } else if (checkResuming()) {
            restoreLastSession();
        }
        setRunning(true);
        return restoredCount;
    }

    public void setReportProgress(boolean progress) {
        this.reportProgress = progress;
    }

    public void incrementDup() {
        dupCount++;
        saveCounters();
        // Progress is broadcast only when reporting is on and the count reaches a multiple of 10,
        // e.g. at 10, 20 and 30.
        if (reportProgress && dupCount % 10 == 0) {
            broadcastProgress();
        }

    }

    /**
     * Skipped items are counted only in memory: they are neither saved nor included in broadcasts.
     */
    public void incrementSkipped() {
        skippedCount++;
    }

    public void incrementDone() {
        this.doneCount++;
        saveCounters();
        if (reportProgress && doneCount % 10 == 0) {
            broadcastProgress();
        }
    }

    /**
     * The final broadcast is sent whether or not progress reporting is on, so listeners always see
     * state 1.
     */
    public void endSession() {
        audit("Ending session");
        state = 1;
        endTime = System.currentTimeMillis();
        setRunning(false);
        saveCounters();
        broadcastProgress();
    }

    public int getDoneCount() {
        return this.doneCount;
    }

    /**
     * All three values are written on every increment, keeping the saved state no more than one
     * item behind.
     */
    public void saveCounters() {


        String progressKey, dupKey, totalkey;
        if (isCallLog()) {
            progressKey = "CallLogRestoreServiceDoneSoFar";
            dupKey = "CallLogRestoreServiceDupFoundSoFar";
            totalkey = "CallLogRestoreServiceTotalToRestore";
        } else {
            progressKey = "SmsRestoreServiceDoneSoFar";
            dupKey = "SmsRestoreServiceDupFoundSoFar";
            totalkey = "SmsRestoreServiceTotalToRestore";
        }
        AppPreferences.putInt(progressKey, this.doneCount);
        AppPreferences.putInt(dupKey, this.dupCount);
        AppPreferences.putInt(totalkey, this.total);
    }

    public void broadcastProgress() {
        // Listeners read the array by position: kind, done count, total, duplicates, state.
        int[] data = new int[5];
        String action;
        String dataKey;
        // Layout: kind, progress, total, duplicates, status
        data[0] = this.kind;
        data[1] = this.doneCount;
        data[2] = this.total;
        data[3] = this.dupCount;
        data[4] = this.state;

        action = isCallLog() ? "com.rolo.CalllogRestoreProgress" : "com.rolo.SmsRestoreProgress";
        dataKey = isCallLog() ? "CallLogRestoreProgressData" : "SmsRestoreProgressData";

        final Intent status = new Intent(action);
        status.putExtra(dataKey, data);
        // The local broadcast manager delivers only to receivers registered inside this app's
        // process.
        LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).sendBroadcast(status);

    }

    public boolean isResuming() {
        return checkResuming();
    }
}
