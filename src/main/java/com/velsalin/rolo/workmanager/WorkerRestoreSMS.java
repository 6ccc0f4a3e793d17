/*
 * Restores backed-up SMS rows from LogsDatabase into the system SMS provider as background work.
 * startRestore fetches the backup cursor, readMessages copies complete rows into ContentValues,
 * and restoreAll inserts each row unless one with the same date, address and type already exists.
 * Done, duplicate and total counts go to AppPreferences after every row, and a status flag stays
 * set for the whole loop, so a run killed midway resumes on the next attempt. Progress is
 * broadcast locally as an int array indexed by the SLOT_ constants, and stats records timings for
 * the log.
 */
package com.velsalin.rolo.workmanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.ui.support.BackupStage;
import com.velsalin.rolo.ui.support.TimestampedRecord;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class WorkerRestoreSMS extends Worker {

    /**
     * Positions in the progress array that is saved, loaded and sent as the broadcast extra.
     */
    public static int SLOT_CODE = 0;
    public static int SLOT_DONE = 1;
    public static int SLOT_TOTAL = 2;
    public static int SLOT_DUPS = 3;
    public static int SLOT_FLAG = 4;

    private TimestampedRecord stats;

    public WorkerRestoreSMS(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private int restoreAll(ArrayList<ContentValues> logValues) {
        ContentResolver contentResolver = ApplicationNekt.getAppContext().getContentResolver();
        int data[] = null;
        int start = 0;


        // A status flag left true means an earlier loop never reached its end. The resume index is
        // the larger of the done and duplicate counts, not their sum: done 40 and dups 15 resume
        // at row 40.
        if(isResumable()){
            data = loadProgress();
            if(data[SLOT_DONE] > data[SLOT_DUPS]) {
                start = data[SLOT_DONE];
            } else {
                start = data[SLOT_DUPS];
            }
            Utilities.logInfo(String.format("Service: Resuming.. from <%d>", start));

        } else {
            data = createProgress(logValues.size());
            Utilities.logInfo(String.format("Service: New restore session.. from <%d>", start));
        }
        // Set before the first insert and cleared only after the loop, so a flag still set on the
        // next run marks an interrupted session.
        setServiceStatus(true);
        for(int i = start; i < logValues.size(); i++) {
            ContentValues msg = logValues.get(i);
            // Duplicates only advance the dup counter, and they broadcast when that counter
            // reaches a multiple of 10.
            if(isDuplicate(msg)) {
                data[SLOT_DUPS]++;
                saveProgress(data);
                if(data[SLOT_DUPS] % 10 == 0)
                    broadcastProgress(data);
                continue;
            }

            Uri uri = contentResolver.insert(Telephony.Sms.CONTENT_URI, msg);
            // A failed insert is only logged and is still counted as done, so one bad row never
            // stops the loop.
            if(uri == null)
                Utilities.logInfo("Sms Restore Service: Restoring.. failed");

            // Checked before the increment, so broadcasts go out with done at 0, 10, 20 and so on,
            // before that row is counted.
            if(data[SLOT_DONE] % 10 == 0) {
                Utilities.logInfo(String.format("Sms Restore Service: %d of %d", data[SLOT_DONE], data[SLOT_TOTAL]));
                broadcastProgress(data);
            }

            data[SLOT_DONE]++;
            saveProgress(data);
        }

        Uri uriSmsURI = Uri.parse("content://sms/conversations/-1");
        contentResolver.delete(uriSmsURI, null, null);

        // saveProgress does not persist the flag slot; it only tells receivers of this final
        // broadcast that the session finished.
        data[SLOT_FLAG] = 1;

        setServiceStatus(false);
        saveProgress(data);
        broadcastProgress(data);
        // Observers of the SMS provider are notified once at the end instead of after every
        // insert.
        contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null);
        return data[SLOT_DONE];
    }

    /**
     * A null cursor completes with -1 and an empty one with 0. Otherwise all rows are read into
     * memory, the cursor is closed, and thread ids are migrated only after the restore is marked
     * complete.
     */
    private void restoreFromCursor(Cursor cursor) {
        stats = new TimestampedRecord();
        markStarted();
        int ret = -1;
        if(cursor == null) {
            Utilities.logInfo("Sms Restore Service: panic: unable to retrieve SMS messages for restore");
            markCompleted(ret);
            return;
        }

        if(cursor.getCount() == 0) {
            Utilities.logInfo("Sms Restore Service: no SMS messages to restore?");
            ret = 0;
            markCompleted(ret);
            cursor.close();
            return;
        }

        ArrayList<ContentValues> logValues = readMessages(cursor);
        cursor.close();

        ret = restoreAll(logValues);

        BackupController.getInstance().showRestoreReminderIfNeeded();

        markCompleted(ret);

        LogsDatabase.getInstance().migrateThreadIds();
    }

    private void setServiceStatus(boolean setTrue) {
        AppPreferences.putBoolean("SmsRestoreServiceStatus", setTrue);
    }

    private void saveProgress(int data[]) {
        AppPreferences.putInt("SmsRestoreServiceDoneSoFar", data[SLOT_DONE]);
        AppPreferences.putInt("SmsRestoreServiceTotalToRestore", data[SLOT_TOTAL]);
        AppPreferences.putInt("SmsRestoreServiceDupFoundSoFar", data[SLOT_DUPS]);
    }

    /**
     * Matches on the date, address and type values in string form. A null cursor from the provider
     * counts as no duplicate, so that row gets inserted.
     */
    private boolean isDuplicate(ContentValues cv) {
        ContentResolver contentResolver = ApplicationNekt.getAppContext().getContentResolver();
        Cursor cur = contentResolver.query(Telephony.Sms.CONTENT_URI,
                new String[] { "_id" },
                "date = ? AND address = ? AND type = ?",
                new String[] {cv.getAsString("date"),
                cv.getAsString("address"),
                cv.getAsString("type")}, null);

        boolean dupFound = false;
        if(cur != null) {
            dupFound = cur.getCount() > 0 ? true : false;
            cur.close();
        }

        return dupFound;
    }

    /**
     * A row is skipped as soon as any of data1 to data6 is null, so only rows with all six fields
     * become messages. pos therefore equals the list size passed to markDataRead.
     */
    private ArrayList<ContentValues> readMessages(Cursor cursor) {

        ArrayList<ContentValues> messages = new ArrayList<>();

        int pos = 0;
        while(cursor.moveToNext()) {
            ContentValues cv = new ContentValues(6);
            if(cursor.getString(cursor.getColumnIndex("data1")) == null)
                continue;

            cv.put("address", cursor.getString(cursor.getColumnIndex("data1"))); //Address
            if(cursor.getString(cursor.getColumnIndex("data2")) == null)
                continue;

            cv.put("read", cursor.getInt(cursor.getColumnIndex("data2"))); //Read
            if(cursor.getString(cursor.getColumnIndex("data3")) == null)
                continue;

            cv.put("body", cursor.getString(cursor.getColumnIndex("data3"))); //Body
            if(cursor.getString(cursor.getColumnIndex("data4")) == null)
                continue;

            cv.put("date", cursor.getLong(cursor.getColumnIndex("data4"))); //Date
            if(cursor.getString(cursor.getColumnIndex("data5")) == null)
                continue;

            cv.put("date_sent", cursor.getLong(cursor.getColumnIndex("data5"))); //Date Sent
            if(cursor.getString(cursor.getColumnIndex("data6")) == null)
                continue;

            cv.put("type", cursor.getInt(cursor.getColumnIndex("data6"))); //Type

            messages.add(cv);

            pos++;
        }
        markDataRead(pos);
        return messages;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process get the array.
     */
    private void broadcastProgress(int[] data) {
        Intent intent = new Intent("com.rolo.SmsRestoreProgress");
        intent.putExtra("SmsRestoreProgressData", data);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext());
        manager.sendBroadcast(intent);
    }

    /**
     * New sessions start with zero counts and the given total; the code slot is always 222.
     */
    private int[] createProgress(int totalRecords) {
        int progressData[] = new int[5];
        progressData[SLOT_CODE] = 222;
        progressData[SLOT_DONE] = 0;
        progressData[SLOT_DUPS] = 0;
        progressData[SLOT_TOTAL] = totalRecords;
        progressData[SLOT_FLAG] = 0;
        return progressData;
    }

    private boolean isResumable() {
        boolean status = AppPreferences.getBoolean("SmsRestoreServiceStatus", false);
        return status;
    }

    /**
     * Rebuilds the array from the three saved counters. The code and flag slots are not stored, so
     * they are reset to 222 and 0.
     */
    private int[] loadProgress() {
        int data[]  = new int[5];
        data[SLOT_CODE] = 222;
        data[SLOT_DONE] = AppPreferences.getInt2("SmsRestoreServiceDoneSoFar");
        data[SLOT_TOTAL] = AppPreferences.getInt2("SmsRestoreServiceTotalToRestore");
        data[SLOT_DUPS] = AppPreferences.getInt2("SmsRestoreServiceDupFoundSoFar");
        data[SLOT_FLAG] = 0;
        return data;
    }

    /**
     * The restored count goes into the progressPercent field of stats, and the elapsed time is
     * logged in whole seconds: 1000 ms to 6500 ms logs 5.
     */
    void markCompleted(int restoredCount) {
        stats.setImage(BackupStage.COMPLETED);
        stats.setProgressPercent(restoredCount);
        stats.setEndTime(System.currentTimeMillis());
        Utilities.logInfo(String.format("Sms Restore Service: Restore completed in %d seconds, restored %d items",
                (stats.getEndTime() - stats.getStartTime()) / 1000,
                stats.getProgressPercent()));
    }

    void markDataRead(int totalToRestore) {
        stats.setImage(BackupStage.DATA_READ);
        stats.setRetryCount(totalToRestore);
        Utilities.logInfo("Sms Restore Service: total items to restore: " + totalToRestore);
    }


    /**
     * When SyncManager blocks background work, the restore is skipped but still reported as
     * success, so WorkManager does not retry it. Every other path also returns success.
     */
    @Override
    public Result doWork() {
        Utilities.log(Log.WARN, "###### RWORK Restore SMS");
        if(SyncManager.getInstance().isBackgroundWorkBlocked())
            return Result.SUCCESS;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Utilities.logInfo("Sms Restore Service: Received restore request");

        startRestore();
        Utilities.logInfo("Sms Restore Service: Stopping..");
        Utilities.log(Log.WARN, "###### RWORK Restore SMS done");
        return Result.SUCCESS;
    }

    void markStarted() {
        stats.setStartTime(System.currentTimeMillis());
        stats.setImage(BackupStage.STARTED);
        Utilities.logInfo("Sms Restore Service: started");
    }


    /**
     * restoreFromCursor takes ownership of the cursor and closes it on both the empty and the full
     * paths.
     */
    public void startRestore() {
        stats = new TimestampedRecord();
        Utilities.logInfo("Sms Restore Service: Fetching backup data from table");
        Cursor logs = LogsDatabase.getInstance().queryType222Logs();
        Utilities.logInfo("Sms Restore Service: Fetched backup data from table");
        restoreFromCursor(logs);
    }
}
