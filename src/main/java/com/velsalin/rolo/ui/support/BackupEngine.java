/*
 * Reads call-log or SMS rows newer than the last synced time from the Android providers and copies
 * them into LogsDatabase. performBackup picks the start time from a per-type preference or, when
 * none is stored, from the local logs table, builds the query, turns the cursor into ContentValues
 * rows, inserts them, and stores the newest record date as the next start time. Progress and
 * completion go to the BackupCallback, and -2 is both reported and returned when the query yields
 * no cursor.
 */
package com.velsalin.rolo.ui.support;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.provider.Telephony;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

public class BackupEngine {

	private static BackupEngine instance = new BackupEngine();
	
	/**
	 * Rows arrive sorted by date ascending, so the last entry holds the newest record date
	 * (data4); a null or empty array or a missing date gives 0, which leaves the stored sync time
	 * unchanged.
	 */
	private long latestUpdateTime(ContentValues[] values) {
		long latestValue = 0;

		if ((values != null) && (values.length > 0)) {
			ContentValues latestValues = values[values.length - 1];
			if (latestValues != null) {
				Long recordDate = latestValues.getAsLong("data4");
				if (recordDate != null) {
					latestValue = recordDate;
				}
			}
		}

		return latestValue;
	}

	/**
	 * Maps one call-log row into the shared logs layout: number, duration, date and call type go
	 * to data1, data2, data4 and data6, tagged 333 and stamped with the install id and the current
	 * time.
	 */
	private ContentValues callLogValues(Cursor cursor) {
		ContentValues values = new ContentValues();

		values.put("log_type", 333);
		values.put("data1", cursor.getString(cursor.getColumnIndex(Calls.NUMBER)));
		values.put("data2", cursor.getInt(cursor.getColumnIndex(Calls.DURATION)));
		values.put("data4", cursor.getLong(cursor.getColumnIndex(Calls.DATE)));
		values.put("data6", cursor.getInt(cursor.getColumnIndex(Calls.TYPE)));
		values.put("is_deleted", 1);
		values.put("installid", AppPreferences.getString2("installid"));
		values.put("update_time",System.currentTimeMillis());

		return values;
	}

	/**
	 * Each column is copied only when its string value is non-null, so a missing field leaves its
	 * key out of the row instead of storing null.
	 */
	private ContentValues smsValues(Cursor cursor, boolean isFreemium) {
		ContentValues values = new ContentValues();

        values.put("log_type", 222);

        if (cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.ADDRESS)) != null) {
            values.put("data1", cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.ADDRESS)));
        }

        if (cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.READ)) != null) {
            values.put("data2", cursor.getInt(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.READ)));
        }

        // Dont backup sms body if user is freemium (non paid)
        if (!isFreemium && (cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.BODY)) != null)) {
            // Only reached when isFreemium is false, which the condition tests first, so the BODY
            // column, absent from the freemium projection, is never looked up.
            values.put("data3", cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.BODY)));
        }

        if (cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.DATE)) != null) {
            values.put("data4", cursor.getLong(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.DATE)));
        }

        if (cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.DATE_SENT)) != null) {
            values.put("data5", cursor.getLong(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.DATE_SENT)));
        }

        if (cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.TYPE)) != null) {
            values.put("data6", cursor.getInt(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.TYPE)));
        }

		values.put("is_deleted", 1);
		values.put("installid", AppPreferences.getString2("installid"));
		values.put("update_time",System.currentTimeMillis());

		return values;
	}
	
	/**
	 * Returns null without querying when the SMS permission check fails, and null when the
	 * provider query throws; performBackup turns null into -2. The returned cursor is closed later
	 * by processCursor.
	 */
	private Cursor queryProvider(QueryParams params) {
	    if(!PermissionHelper.hasSmsPermissions()){
			Utilities.logInfo("BkupOnDemand: Query not initiated, permissions not granted");

			return null;
		}
		
		Cursor cursor = null;

		try {
			// No selection arguments are passed because buildQueryParams already writes the time
			// bound into the selection string.
			cursor = ApplicationNekt.getAppContext().getContentResolver().query(
					params.uri, params.projection,
		                    params.selection /* Selection clause */, 
                    null /* array for selection arguments */,
		                    params.sortOrder /* sort order */);
		} catch (Exception e) {
			e.printStackTrace();
			Utilities.logInfo("BkupOnDemand: Query failed for type: " + params.uri.toString());
		}

		return cursor;
	}
	
	public static BackupEngine getInstance() {
		return instance;
	}

	/**
	 * The selection is a strict greater-than on the date column: with lastSyncTime 1000 a row
	 * dated 1000 is skipped and one dated 1001 is read. Sorting by date alone gives ascending
	 * order, which latestUpdateTime relies on. Unknown types yield null params.
	 */
	private QueryParams buildQueryParams(int dataType, long lastSyncTime, boolean isFreemium) {
		QueryParams params = null;
		
		switch(dataType) {
		case 333:
			params = new QueryParams(Calls.CONTENT_URI, callLogProjection(), Calls.DATE + " > " + lastSyncTime, Calls.DATE);
			break;
		case 222:
			params = new QueryParams(Telephony.Sms.CONTENT_URI, smsProjection(isFreemium), Telephony.TextBasedSmsColumns.DATE + " > " + lastSyncTime, Telephony.TextBasedSmsColumns.DATE);
			break;
		default:
			Utilities.logInfo("BkupOnDemand: Unknown datatype, not setting queryParams");
			break;
		}
		
		return params;
	}

	/**
	 * Sizes the array from getCount and fills it in cursor order; the index advances for every
	 * row, so a row of another type leaves a null slot. An empty cursor gives a zero-length array.
	 * The cursor is closed here, so any count must be read before this call.
	 */
	private ContentValues[] processCursor(Cursor cursor, int dataType, boolean isFreemium) {
		if (cursor == null) {
			return null;
		}
		
		int index = 0;

		int numValues = cursor.getCount();

		Utilities.logInfo("BkupOnDemand: processCursor: start inserting content values, count: " + numValues);
		
		ContentValues[] valuesArray = new ContentValues[numValues];

		while(cursor.moveToNext()) {
			switch(dataType) {
			case 333:
				valuesArray[index] = callLogValues(cursor);
				break;
			case 222:
				valuesArray[index] = smsValues(cursor, isFreemium);
                if (valuesArray[index] == null) {
                    Utilities.logInfo("Skipping backup of row because of null column/s");
                }
				break;
			default:
				break;
			}
			index++;
		}
		
		Utilities.logInfo("BkupOnDemand: processCursor: completed inserting content values");
		
		cursor.close();
		return valuesArray;
	}

	/**
	 * The freemium projection drops BODY; STATUS is queried in both but smsValues does not copy
	 * it.
	 */
	private String[] smsProjection(boolean isFreemium) {
		String[] projectionWithBody = new String[] {Telephony.TextBasedSmsColumns.ADDRESS, Telephony.TextBasedSmsColumns.DATE, Telephony.TextBasedSmsColumns.DATE_SENT, Telephony.TextBasedSmsColumns.READ, Telephony.TextBasedSmsColumns.STATUS, Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.BODY};
		String[] projectionWithoutBody = new String[] {Telephony.TextBasedSmsColumns.ADDRESS, Telephony.TextBasedSmsColumns.DATE, Telephony.TextBasedSmsColumns.DATE_SENT, Telephony.TextBasedSmsColumns.READ, Telephony.TextBasedSmsColumns.STATUS, Telephony.TextBasedSmsColumns.TYPE};
		return isFreemium ? projectionWithoutBody : projectionWithBody;
	}

	/**
	 * Fallback used only when no sync-time preference exists. A zero maximum update time is taken
	 * as a first backup, so all local logs of this type are deleted before everything dated after
	 * 0 is read again.
	 */
	private long getLastSyncTime(int dataType) {
		long lastUpdateTime = LogsDatabase.getInstance().queryMaxUpdateTime(dataType);
		
		Utilities.logInfo("Last updated time: " + Utilities.formatTimeShort(lastUpdateTime));

		if (lastUpdateTime == 0) {
			Utilities.logInfo("First time backup, deleted PhoneLogs, [" + LogsDatabase.getInstance().deleteLogsByType(dataType) + "] rows");
		} else {
			Utilities.logInfo("Regular (sync) backup");
		}

		return lastUpdateTime;
	}

	private String[] callLogProjection() {
		return new String[] {Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION};
	}

	public int performBackup(int dataType, BackupCallback callback, long requestedSyncTime, boolean isFreemium) {
		BackupProgress bkupStatus = new BackupProgress(2);

		// The last sync time is read from prefs; -1 means it was never stored, so get it from the local db.
		long lastSyncTime = AppPreferences.getLong2("KEY_BKUP_LAST_SYNC_PREFIX_" + dataType);
		if (lastSyncTime == -1) {
			Utilities.log(Log.WARN, "BACKUP Last sync was -1 " + dataType);
			lastSyncTime = getLastSyncTime(dataType);
			Utilities.log(Log.WARN, "BACKUP Last sync from db " + dataType + " - " + lastSyncTime);
		} else {
			Utilities.log(Log.WARN, "BACKUP Last sync from pref " + dataType + " - " + lastSyncTime);
		}

		QueryParams params = buildQueryParams(dataType, lastSyncTime, isFreemium);
		Cursor cursor = queryProvider(params);
		
		if (cursor == null) {
			callback.onBackupError(-2);
			return -2;
		}
		
		// The count is taken here because processCursor closes the cursor.
		int count = cursor.getCount();
		
		bkupStatus.setItemsToBackup(count);
		
		callback.onBackupProgress(bkupStatus);
		
		ContentValues[] valuesArray = processCursor(cursor, dataType, isFreemium);
		// The insert result becomes both the returned count and the completion total.
		int insertedRows = LogsDatabase.getInstance().insertPhoneLogs(valuesArray);

		// The stored start time is the newest provider record date, not the insert time, so the
		// next run asks only for rows after it; an empty result keeps the old value.
		long latestSyncTime = latestUpdateTime(valuesArray);

		if (latestSyncTime != 0) {
			AppPreferences.putLong("KEY_BKUP_LAST_SYNC_PREFIX_" + dataType, latestSyncTime);
			Utilities.log(Log.WARN, "BACKUP Last sync set to " + dataType + " - " + latestSyncTime);
		}

		bkupStatus.setTotalItems(insertedRows);

		callback.onBackupCompleted(bkupStatus);

		return insertedRows;
	}

	/**
	 * Stores the current time as the start point, so the next performBackup reads only records
	 * dated after this moment.
	 */
	public void recordSyncTime(int dataType) {
		long syncTime = System.currentTimeMillis();
		AppPreferences.putLong("KEY_BKUP_LAST_SYNC_PREFIX_" + dataType, syncTime);
		Utilities.log(Log.WARN, "BACKUP Last sync set to " + dataType + " - " + syncTime);
	}
}
