package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.data.BackupStore;
import com.velsalin.rolo.session.SessionState;
import com.velsalin.rolo.ui.support.RestoreManager;
import com.velsalin.rolo.ui.support.RestoreState;
import com.velsalin.rolo.ui.support.RestoreStatistics;
import com.velsalin.rolo.util.Utilities;

/**
 * Restores backed-up call log entries into the system call log, skipping entries that already
 * exist there.
 */
public class RestoreCallLog extends IntentService {

    private RestoreStatistics progress;

    // return the actual number of items restored
    private int restoreCallLogs(ContentValues[] callLogs) {
        ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();
        // The loop starts at the index the tracker returns, so entries before it are not restored
        // in this run.
        BatchTracker plusOne = new BatchTracker(333, callLogs.length);
        // get the starting position of the batch to start filling the array
        int batchIndex = plusOne.getStartIndex(callLogs.length, false);

        plusOne.setActive(true);
        Utilities.logInfo(String.format("Starting restore: index[%d]", batchIndex));
        ContentValues callLog;
        for (int i = batchIndex; i < callLogs.length; i++) {
            callLog = callLogs[i];

            // A SecurityException on one entry is logged and counted in no tally; the loop goes on
            // with the next entry.
            try {
                // check if duplicate call
                if (isDuplicateCall(callLog))
                    plusOne.countDuplicate();
                else {
                    if (cr.insert(CallLog.Calls.CONTENT_URI, callLog) == null) {
                        Utilities.logInfo("CallLog Restore Service: Restoring.. failed");
                        plusOne.countFailure();
                    } else
                        plusOne.countInsert();
                }
            } catch (SecurityException e) {
                Utilities.logInfo("CallLog Restore Service: Security exception");
            }

        }
        // delete batch record
        plusOne.deleteRecord();

        // Only successful inserts count; duplicates, failures and skipped entries are excluded.
        return plusOne.getInsertedCount();
    }

    private void restoreFromCursor(Cursor CallLogTable) {
        ContentValues[] contentValues;
        // A fresh statistics object is started here, so the reported duration leaves out the
        // backup fetch in restore().
        progress = new RestoreStatistics();
        startProgress();
        if (CallLogTable == null) {
            Utilities.logInfo("CallLog Restore Service: panic: unable to retrieve call logs for restore");
            // -1 marks a missing cursor, distinct from 0 for an empty backup.
            completeProgress(-1);
        } else if (CallLogTable.getCount() == 0) {
            Utilities.logInfo("CallLog Restore Service: no call logs to restore?");
            completeProgress(0);
            CallLogTable.close();
        } else {
            contentValues = toContentValues(CallLogTable);
            completeProgress(restoreCallLogs(contentValues));
            CallLogTable.close();
        }
    }

    // check if its a duplicate call
    // check compares the date, number, duration and call type
    private boolean isDuplicateCall(ContentValues callLog) {
        // Starts as true, so a null cursor or a SecurityException makes the entry count as a
        // duplicate, and it is not inserted.
        boolean isDuplicate = true;
        ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();

        try {
            // A match needs all four of date, number, duration and type to be equal.
            Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID},
                    CallLog.Calls.DATE + " = ? AND " + CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DURATION + " = ? AND " +
                            CallLog.Calls.TYPE + " = ?",
                    new String[]{callLog.getAsString(CallLog.Calls.DATE), callLog.getAsString(CallLog.Calls.NUMBER),
                            callLog.getAsString(CallLog.Calls.DURATION), callLog.getAsString(CallLog.Calls.TYPE)}, null);
            if (c != null) {
                isDuplicate = c.getCount() > 0;
                c.close();
            }
        } catch (SecurityException e) {
        }


        return isDuplicate;
    }

    /**
     * Converts the call log information from the cursor to a
     * ContentValues[]
     */
    private ContentValues[] toContentValues(Cursor callLogs) {
        // The array is sized from the row count and filled from the cursor's current position, so
        // the cursor must not have been moved yet.
        ContentValues[] contentValues = new ContentValues[callLogs.getCount()];

        int index = 0;
        while (callLogs.moveToNext()) {
            // Backup columns data1, data2, data4 and data6 map to number, duration, date and type;
            // a null column leaves that key out of the map.
            ContentValues callLogMap = new ContentValues(4);
            if (callLogs.getString(callLogs.getColumnIndex("data1")) != null)
                callLogMap.put(CallLog.Calls.NUMBER,callLogs.getString(callLogs.getColumnIndex("data1")));

            if (callLogs.getString(callLogs.getColumnIndex("data2")) != null)
                callLogMap.put(CallLog.Calls.DURATION,callLogs.getInt(callLogs.getColumnIndex("data2")));

            if (callLogs.getString(callLogs.getColumnIndex("data4")) != null)
                callLogMap.put(CallLog.Calls.DATE,callLogs.getLong(callLogs.getColumnIndex("data4")));

            if (callLogs.getString(callLogs.getColumnIndex("data6")) != null)
                callLogMap.put(CallLog.Calls.TYPE,callLogs.getInt(callLogs.getColumnIndex("data6")));

            contentValues[index++] = callLogMap;
        }

        setTotalItems(index);
        return contentValues;
    }

    //This method uses progress variable of this class and sets the
    //start time and state of the current RestoreStatistics variable
    void startProgress() {
        progress.setStartTime(System.currentTimeMillis());
        progress.setState(RestoreState.STARTED);
        Utilities.logInfo(String.format("CallLog Restore Service: started"));
    }

    //This method uses progress variable of this class and sets the
    //state, restored count and end time of the current RestoreStatistics variable
    void completeProgress(int inserts) {
        progress.setState(RestoreState.COMPLETED);
        progress.setRestoredCount(inserts);
        progress.setEndTime(System.currentTimeMillis());
        long diff = progress.getEndTime() - progress.getStartTime();
        // diff / 1000 is integer division, so 2500 ms is logged as 2 seconds.
        Utilities.logInfo(String.format("CallLog Restore Service: Restore completed in %d seconds, restored %d items", diff / 1000, progress.getRestoredCount()));
    }

    public void restore() {
        progress = new RestoreStatistics();
        startProgress();
        Utilities.logInfo("CallLog Restore Service: Fetching backup data from table");
        Cursor cursor = BackupStore.getInstance().getCallLogBackup();
        Utilities.logInfo("CallLog Sms Restore Service: Fetched backup data from table");
        restoreFromCursor(cursor);
        // Called on every path, including a failed or empty restore.
        RestoreManager.getInstance().onCallLogRestored();
    }

    //This method uses progress variable of this class and sets the
    //state and total item count of the current RestoreStatistics variable
    void setTotalItems(int items) {
        progress.setState(RestoreState.DATA_READ);
        progress.setTotalCount(items);
        Utilities.logInfo(String.format("CallLog Restore Service: total items to restore: %d", items));
    }

    public RestoreCallLog() {
        super("RestoreCallLog");
    }

    /**
     * On receiving the intent, restores the backed-up call log entries into the system call log.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (SessionState.getInstance().isServiceDisabled()) {
            return;
        }
        // set priority to background as we don't want this to hamper the
        // normal functioning of rolo
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Utilities.logInfo("Sms Restore Service: Received restore request");
        restore();
    }

}
