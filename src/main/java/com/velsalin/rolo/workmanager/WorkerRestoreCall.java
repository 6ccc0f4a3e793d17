/*
 * Restores backed-up call log rows into the device call log. restoreCallLog reads the saved rows
 * from LogsDatabase, restoreFromCursor turns them into ContentValues, and restoreCallLogs inserts
 * each one through the ContentResolver unless an identical entry exists. restoreState is shared by
 * these steps and moves through the STARTED, DATA_READ and COMPLETED stages. Its start and end
 * times are used to log the duration. RestoreSession counts done, duplicate and skipped rows and
 * supplies the final inserted count.
 */
package com.velsalin.rolo.workmanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.background.RestoreSession;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.ui.support.BackupStage;
import com.velsalin.rolo.ui.support.TimestampedRecord;
import com.velsalin.rolo.util.Utilities;

public class WorkerRestoreCall extends Worker {
    private TimestampedRecord restoreState;

    public WorkerRestoreCall(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Starts at the index returned by startSession and counts each row as duplicate, done or
     * skipped. The result is the number of rows actually inserted.
     */
    private int restoreCallLogs(ContentValues[] callLogValues) {
        ContentResolver resolver = ApplicationNekt.getAppContext().getContentResolver();

        RestoreSession session = new RestoreSession(333,callLogValues.length);
        int currentIndex = session.startSession(callLogValues.length, false);
        session.setReportProgress(true);
        Utilities.logInfo( String.format("Starting restore: index[%d]", currentIndex));
        while (currentIndex < callLogValues.length) {
            ContentValues value = callLogValues[currentIndex];
            try {
                if (callLogExists(value)) {
                    session.incrementDup();
                } else {
                    Uri uri = resolver.insert(CallLog.Calls.CONTENT_URI, value);
                    if (uri != null) {
                        session.incrementDone();
                    } else {
                        Utilities.logInfo( "CallLog Restore Service: Restoring.. failed");
                        session.incrementSkipped();
                    }
                }
            } catch (SecurityException e) {
                Utilities.logInfo( "CallLog Restore Service: Security exception");
            }
            currentIndex++;
        }

        session.endSession();

        return session.getDoneCount();
    }

    /**
     * A null cursor finishes with a count of -1 and an empty cursor with 0; otherwise the count is
     * the number of rows inserted. The cursor is closed once its rows are handled.
     */
    private void restoreFromCursor(Cursor cursor) {
        restoreState = new TimestampedRecord();
        markRestoreStarted();

        if (cursor == null) {
            Utilities.logInfo( "CallLog Restore Service: panic: unable to retrieve call logs for restore");
            finishRestore(-1);
            return;
        }
        if (cursor.getCount() == 0) {
            Utilities.logInfo( "CallLog Restore Service: no call logs to restore?");
            finishRestore(0);
            cursor.close();
            return;
        }

        ContentValues[] values = buildValuesFromCursor(cursor);

        int restoreCount = restoreCallLogs(values);
        finishRestore(restoreCount);

        cursor.close();
    }

    /**
     * A row is a duplicate only when its date, number, duration and type all match an existing
     * call log entry.
     */
    private boolean callLogExists(ContentValues values) {
        ContentResolver resolver = ApplicationNekt.getAppContext().getContentResolver();
        Cursor cursor;
        try {

            cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                    new String[] {CallLog.Calls._ID},
                    CallLog.Calls.DATE + " = ? AND " +
                            CallLog.Calls.NUMBER + " = ? AND " +
                            CallLog.Calls.DURATION + " = ? AND " +
                            CallLog.Calls.TYPE + " = ?",
                    new String[] {values.getAsString(CallLog.Calls.DATE),
                            values.getAsString(CallLog.Calls.NUMBER),
                            values.getAsString(CallLog.Calls.DURATION),
                            values.getAsString(CallLog.Calls.TYPE)},
                    null);
        } catch (SecurityException e) {
            // The row is treated as a duplicate, so nothing is inserted when the call log can't be
            // read.
            return true;
        }

        if (cursor != null) {
            boolean status = cursor.getCount() > 0;
            cursor.close();
            return status;
        }

        return true;            //Do not restore if can't verify for any reason
    }

    /**
     * Maps backup columns to call log fields: data1 to number, data2 to duration, data4 to date
     * and data6 to type. A column that is null in a row is left out of that row's values. The
     * array is sized from getCount and filled in cursor order.
     */
    private ContentValues[] buildValuesFromCursor(Cursor cursor) {
        ContentValues[] values = new ContentValues[cursor.getCount()];

        int currentIndex = 0;
        while (cursor.moveToNext()) {
            ContentValues value = new ContentValues(4);

            if (cursor.getString(cursor.getColumnIndex("data1")) != null) {
                value.put(CallLog.Calls.NUMBER, cursor.getString(cursor.getColumnIndex("data1")));
            }

            if (cursor.getString(cursor.getColumnIndex("data2")) != null) {
                value.put(CallLog.Calls.DURATION, cursor.getInt(cursor.getColumnIndex("data2")));
            }

            if (cursor.getString(cursor.getColumnIndex("data4")) != null) {
                value.put(CallLog.Calls.DATE, cursor.getLong(cursor.getColumnIndex("data4")));
            }

            if (cursor.getString(cursor.getColumnIndex("data6")) != null) {
                value.put(CallLog.Calls.TYPE, cursor.getInt(cursor.getColumnIndex("data6")));
            }

            values[currentIndex] = value;
            currentIndex++;
        }

        setTotalItems(currentIndex);
        return values;
    }

    /**
     * Stores the restored count through setProgressPercent and logs whole seconds elapsed. A start
     * at 1000 ms and an end at 6500 ms logs 5, because the division truncates.
     */
    void finishRestore(int restoreCount) {
        restoreState.setImage(BackupStage.COMPLETED);

        restoreState.setProgressPercent(restoreCount);
        restoreState.setEndTime(System.currentTimeMillis());
        long duration = (restoreState.getEndTime() - restoreState.getStartTime()) / 1000;

        Utilities.logInfo( String.format("CallLog Restore Service: Restore completed in %d seconds, restored %d items", duration, restoreState.getProgressPercent()));
    }

    /**
     * Records the row count through setRetryCount and marks the data-read stage.
     */
    void setTotalItems(int items) {
        restoreState.setImage(BackupStage.DATA_READ);
        restoreState.setRetryCount(items);
        Utilities.logInfo( String.format("CallLog Restore Service: total items to restore: %d", items));
    }

    @NonNull
    @Override
    public Result doWork() {
        Utilities.log(Log.WARN,"###### RWORK restore call");
        restoreCallLog();
        Utilities.log(Log.WARN,"###### RWORK restore call done");
        return Result.SUCCESS;
    }
    void markRestoreStarted() {
        restoreState.setStartTime(System.currentTimeMillis());
        restoreState.setImage(BackupStage.STARTED);
        Utilities.logInfo( String.format("CallLog Restore Service: started"));
    }

    /**
     * restoreFromCursor creates its own restoreState and start time, so the logged duration runs
     * from after the backup rows are fetched.
     */
    public void restoreCallLog() {
        restoreState = new TimestampedRecord();
        markRestoreStarted();
        Utilities.logInfo( "CallLog Restore Service: Fetching backup data from table");
        Cursor cursor= LogsDatabase.getInstance().queryType333Logs();
        Utilities.logInfo( "CallLog Sms Restore Service: Fetched backup data from table");
        restoreFromCursor(cursor);
        // The restore reminder check runs after every attempt, including one that found no rows.
        BackupController.getInstance().showRestoreReminderIfNeeded();
    }
}
