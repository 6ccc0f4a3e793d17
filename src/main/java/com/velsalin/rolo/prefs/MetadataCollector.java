package com.velsalin.rolo.prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.Arrays;

/**
 * whenever permission is granted we need to know what are the columns we are getting in query result
 * query the uris without any selection filter or limit. also with null projection so we get all columns.
 * save the results in DB. this done once till the flag is set to true.
 */
public class MetadataCollector {
    Uri[] uris = {Telephony.Sms.CONTENT_URI, Telephony.Mms.CONTENT_URI, CallLog.Calls.CONTENT_URI};
    private static MetadataCollector instance = null;
    private static CollectionStats stats = null;
    private static  String timestampKey= "backupMetadataCollectedTimestamp";


    public static MetadataCollector getInstance() {
        if (instance == null)
            instance = new MetadataCollector();
        stats = new CollectionStats();
        return instance;
    }

    /**
     * store the resultant data into Collection Stats. will be used by writeStatsToDb
     */
    private void processCursor(int type, Cursor cursor) {
        if (cursor == null) {
            log("null cursor for URI: " + uris[type].toString());
            return;
        }

        int rowCount = cursor.getCount();
        int columnCount = cursor.getColumnCount();
        String[] columnNames = cursor.getColumnNames();

        switch (type) {
            case 0:
                stats.setSmsStats(rowCount, columnCount, columnNames);
                break;
            case 1:
                stats.setMmsStats(rowCount, columnCount, columnNames);
                break;
            case 2:
                stats.setCallStats(rowCount, columnCount, columnNames);
                break;
        }

        log(String.format("fetched URI[%s] rows[%d] columns[%d]", uris[type].toString(),
                cursor.getCount(),cursor.getColumnCount()));
        log(Arrays.toString(columnNames));

        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    private void queryUri(int type, Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = ApplicationNekt.getAppContext().getContentResolver();
            cursor = contentResolver.query(uri, null, null, null, null);
        }catch (Exception ex) {
            ex.printStackTrace();
            log("Query failed for type: " +  uri.toString());
        }

        processCursor(type, cursor);
    }

    private void log(String msg) {
        Utilities.log(Log.WARN, "---> metadataCollector: " + msg);
    }

    private boolean hasRows() {
        int count = ContactDatabase.getInstance().countType111Rows();
        log("isRowPresent: " + (count > 0 ? "Yes" : "No"));
        return count > 0;
    }


    private void writeStatsToDb() {
        ContentValues values = new ContentValues();
        values.put("data_type", 111);

        String data1 = Arrays.toString(stats.getSmsColumnNames());
        values.put("data1", data1 == null ? "FAILED TO FETCH" : data1);

        values.put("data2", stats.getSmsColumnCount());
        values.put("data3", stats.getSmsRowCount());

        String data4 = Arrays.toString(stats.getMmsColumnNames());
        values.put("data4", data4 == null ? "FAILED TO FETCH" : data4);

        values.put("data5", stats.getMmsColumnCount());
        values.put("data6", stats.getMmsRowCount());

        String data7 = Arrays.toString(stats.getCallColumnNames());
        values.put("data7", data7 == null ? "FAILED TO FETCH" : data7);

        values.put("data8", stats.getCallColumnCount());
        values.put("data9", stats.getCallRowCount());


        values.put("update_time", System.currentTimeMillis());
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), null, values, 300);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        log("Data written to local DB, will upload in next sync");
    }

    private boolean permissionsMissing() {
        boolean retVal = !PermissionHelper.hasReadSmsPermission() || !PermissionHelper.hasCallLogPermissions();
        return retVal;
    }

    private void markCollected() {
        log("Marking metadata collected");
        AppPreferences.putLong(timestampKey, System.currentTimeMillis());
    }

    public boolean isAlreadyCollected() {
        return AppPreferences.getLong2(timestampKey) > 0;
    }

    public void collect() {
        log("Received fetch request");
        if (hasRows() && isAlreadyCollected())
            return;

        if (permissionsMissing()) {
            boolean hasReadSmsPermission = PermissionHelper.hasReadSmsPermission();
            boolean hasCallLogPermissions = PermissionHelper.hasCallLogPermissions();

            if (!hasReadSmsPermission)
                log("Permissions for SMS not granted.. will retry in next sync");
            if (!hasCallLogPermissions)
                log("Permissions for Call logs not granted.. will retry in next sync");
            return;
        }

        for (int i = 0; i < uris.length; i++) {
            queryUri(i, uris[i]);
        }

        writeStatsToDb();

        markCollected();
    }
}
