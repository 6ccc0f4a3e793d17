/*
 * Caches column indexes for SMS, MMS and thread cursors so each name is looked up once and then
 * reused. Static getters keep their index for the whole process; instance getters keep it per
 * object, and getInstance hands out one shared object created under a lock. Every getter treats -1
 * as not yet known and stores what getColumnIndex returns, which is also -1 for an absent column,
 * so a missing column is looked up again on each call. Since the first cursor fixes each index,
 * later cursors must have the column at the same position.
 */
package com.velsalin.rolo.sync;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

/*
 * Created to prevent retrieving column index everytime a row is needed from database
 * TODO: Need to make it new whenever a upgrade event is launched
 */
public class MessageColumnMap {
	private static MessageColumnMap instance;
	/**
	 * Static, so shared by all callers; getMmsIdIndex and getThreadsIdIndex both resolve
	 * BaseColumns._ID but cache separately, letting each hold the position from a different kind
	 * of cursor.
	 */
	private static int mmsIdIndex = -1;
	
	public static int getMmsIdIndex(Cursor crsr) {
		if (mmsIdIndex == -1)
			mmsIdIndex = crsr.getColumnIndex(BaseColumns._ID);
		return mmsIdIndex;
	}
	
	/**
	 * Per-instance caches, each -1 until its getter first finds the column.
	 */
	int threadIdIndex = -1;
	int readIndex = -1;
	int subIndex = -1;
	int dateIndex = -1;
	int idIndex = -1;
	int ctIndex = -1;
	int midIndex = -1;
	int dataIndex = -1;
	int transportTypeIndex = -1;
	int addressIndex = -1;
	int mmsThreadIdIndex = -1;
	int personIndex = -1;
	int mmsDateIndex = -1;
	int statusIndex = -1;
	int typeIndex = -1;
	int bodyIndex = -1;
	
	/**
	 * These three are static, unlike the instance fields around them, so one value serves every
	 * instance.
	 */
	private static int threadsIdIndex = -1;
	int mmsReadIndex = -1;
	private static int msgBoxIndex = -1;
	private static int mmsTypeIndex = -1;
	
	public static MessageColumnMap getInstance() {
		if (instance == null) {
			// double sync
			synchronized (MessageColumnMap.class) {
				// Checked again inside the lock so two threads that both saw null create only one
				// instance.
				if (instance == null)
					instance = new MessageColumnMap();
			}
		}
		return instance;
	}
	
	public static int getThreadsIdIndex(Cursor crsr) {
		if (threadsIdIndex == -1) {
			MmsHelper.logMms("ThreadsColMap: initializing indexMmsId");
			threadsIdIndex = crsr.getColumnIndex(BaseColumns._ID);
		}
		return threadsIdIndex;
	}
	
	public static int getMsgBoxIndex(Cursor crsr) {
		if (msgBoxIndex == -1)
			msgBoxIndex = crsr.getColumnIndex(Mms.MESSAGE_BOX);
		return msgBoxIndex;
	}
	
	public static int getMmsTypeIndex(Cursor crsr) {
		if (mmsTypeIndex == -1)
			mmsTypeIndex = crsr.getColumnIndex(Mms.MESSAGE_TYPE);
		return mmsTypeIndex;
	}
	
	public int getThreadIdIndex(Cursor crsr) {
		if (threadIdIndex == -1)
			threadIdIndex = crsr.getColumnIndex(Sms.THREAD_ID);
		return threadIdIndex;
	}
	
	public int getReadIndex(Cursor crsr) {
		if (readIndex == -1)
			readIndex = crsr.getColumnIndex(Sms.READ);
		return readIndex;
	}
	
	public int getSubIndex(Cursor crsr) {
		// Looked up by the literal column name "sub" rather than a platform constant.
		if (subIndex == -1)
			subIndex = crsr.getColumnIndex("sub");
		return subIndex;
	}
	
	public int getDateIndex(Cursor crsr) {
		if (dateIndex == -1)
			dateIndex = crsr.getColumnIndex("date");
		return dateIndex;
	}
	
	public int getIdIndex(Cursor crsr) {
		if (idIndex == -1)
			idIndex = crsr.getColumnIndex(BaseColumns._ID);
		return idIndex;
	}
	
	public int getCtIndex(Cursor crsr) {
		if (ctIndex == -1)
			ctIndex = crsr.getColumnIndex("ct");
		return ctIndex;
	}
	
	public int getMidIndex(Cursor crsr) {
		if (midIndex == -1)
			midIndex = crsr.getColumnIndex("mid");
		return midIndex;
	}
	
	public int getDataIndex(Cursor crsr) {
		if (dataIndex == -1)
			dataIndex = crsr.getColumnIndex(MediaStore.MediaColumns.DATA);
		return dataIndex;
	}
	
	public int getTransportTypeIndex(Cursor crsr) {
		if (transportTypeIndex == -1)
			transportTypeIndex = crsr.getColumnIndex("transport_type");
		return transportTypeIndex;
	}
	
	public int getAddressIndex(Cursor crsr) {
		if (addressIndex == -1)
			addressIndex = crsr.getColumnIndex(Sms.ADDRESS);
		return addressIndex;
	}
	
	/**
	 * Reads the same Sms.THREAD_ID column as getThreadIdIndex but caches separately, so an MMS
	 * cursor and an SMS cursor can each keep their own position.
	 */
	public int getMmsThreadIdIndex(Cursor crsr) {
		if (mmsThreadIdIndex == -1)
			mmsThreadIdIndex = crsr.getColumnIndex(Sms.THREAD_ID);
		return mmsThreadIdIndex;
	}
	
	public int getPersonIndex(Cursor crsr) {
		if (personIndex == -1)
			personIndex = crsr.getColumnIndex("person");
		return personIndex;
	}
	
	/**
	 * Same "date" column as getDateIndex, cached separately for the same reason.
	 */
	public int getMmsDateIndex(Cursor crsr) {
		if (mmsDateIndex == -1)
			mmsDateIndex = crsr.getColumnIndex("date");
		return mmsDateIndex;
	}
	
	public int getStatusIndex(Cursor crsr) {
		if (statusIndex == -1)
			statusIndex = crsr.getColumnIndex(Sms.STATUS);
		return statusIndex;
	}
	
	public int getTypeIndex(Cursor crsr) {
		if (typeIndex == -1)
			typeIndex = crsr.getColumnIndex(Sms.TYPE);
		return typeIndex;
	}
	
	public int getBodyIndex(Cursor crsr) {
		if (bodyIndex == -1)
			bodyIndex = crsr.getColumnIndex(Sms.BODY);
		return bodyIndex;
	}
	
	/**
	 * Same Sms.READ column as getReadIndex, with its own cache so the read index of a second
	 * cursor layout is kept apart.
	 */
	public int getMmsReadIndex(Cursor crsr) {
		if (mmsReadIndex == -1)
			mmsReadIndex = crsr.getColumnIndex(Sms.READ);
		return mmsReadIndex;
	}				
}
