/*
 * Packs contact and call data into ContentValues or a list and hands each to a BackgroundTask,
 * together with an integer mode that selects the operation. Tasks run on AsyncTask's shared thread
 * pool, and the callback is passed to the task unchanged. Because that pool runs tasks in
 * parallel, this class gives no ordering between two enqueue calls.
 */
package com.velsalin.rolo.roloscope;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.model.ContactMeta;
import com.velsalin.rolo.model.SessionStats;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class ContactDataUpdater {
	/**
	 * Created eagerly; the class keeps no other state.
	 */
	private static ContactDataUpdater INSTANCE = new ContactDataUpdater();

	public static ContactDataUpdater getInstance(){
		return INSTANCE;
	}

	/**
	 * Every public method ends here; o1 and o2 are passed to the task by position.
	 */
	private void enqueueUpdate(Object o1,Object o2,int mode,ValueCallback callback)
	{
		BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), callback, o1, o2, mode);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private void enqueueContactItem(Object o1,Object o2,ContactMeta meta,ValueCallback callback)
	{
		// List order matters: index 0 holds the values and index 1 holds the metadata, which may
		// be null.
		ArrayList list = new ArrayList(2);
		list.add(0, o2);
		list.add(1, meta);
		enqueueUpdate(list, null, 88, callback);
	}

	public void enqueueIdUpdate(long cid, ValueCallback callback){
		enqueueUpdate(null,cid,144,callback);
	}

	public void enqueueCtcStatus(long cid, String number,int callType,long duration,ValueCallback callback)
	{
		ContentValues data = new ContentValues();

		// data7 flags whether a number was given: 1 with the number stored in data6, otherwise 0.
		if(!Utilities.isEmpty2(number))
		{
			data.put("data6",number);
			data.put("data7",1);
		}
		else
			data.put("data7",0);

		data.put("data3",duration);
		data.put("status",callType);

		enqueueUpdate(data,cid,145,callback);
	}

	public void enqueueDataUpdate(long cid,String number,long ltc,int status,ValueCallback callback)
	{
		ContentValues data = new ContentValues();
		data.put("update_time",System.currentTimeMillis());
		data.put("data7",0);
		data.put("data1",number);
		data.put("data3",ltc);
		data.put("status",status);

		// A non-zero ltc also sets data9 and data13 to 1.
		if(ltc != 0)
		{
			data.put("data9",1);
			data.put("data13",1);
		}

		enqueueUpdate(data,cid,89,callback);
	}

	public void enqueueSync(ValueCallback callback)
	{
		enqueueUpdate(null,null,228,callback);
	}

	public void enqueueInsert(String ctcId,String cid,int dataType,long duration,int status,ValueCallback callback,String... tags)
	{
		ContentValues cv = new ContentValues();
		cv.put("data3",duration);
		cv.put("data_type", dataType);
		cv.put("ctcid", ctcId);
		cv.put("data1", cid);
		cv.put("data2",System.currentTimeMillis());
		cv.put("update_time",System.currentTimeMillis());
		cv.put("status", status);

		// Type 103 sets the same data9 and data13 flags.
		if(dataType == 103)
		{
			cv.put("data9",1);
			cv.put("data13",1);
		}

		// Only the first tag is stored, in data4; any further tags are ignored.
		if(tags != null && tags.length > 0)
			cv.put("data4",tags[0]);

		// For a setup level below 104, ctcId is also copied into data5.
		if(AppPreferences.getSystemSetup() < 104)
			cv.put("data5",ctcId);

		enqueueContactItem(null,cv,null,callback);
	}

	public void enqueueBatch(ArrayList<SessionStats> batch,ValueCallback callback)
	{
		enqueueUpdate(batch,null,232,callback);
	}

	public void enqueueReset(ValueCallback callback){ enqueueUpdate(null,null,229,callback); }
}
