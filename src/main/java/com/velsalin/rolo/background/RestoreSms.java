package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Telephony.Sms;
import android.support.v4.content.LocalBroadcastManager;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.k.CallLogBackupDatabase;
import com.velsalin.rolo.k.DataRefresher;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.support.ProgressState;
import com.velsalin.rolo.ui.support.RestoreController;
import com.velsalin.rolo.ui.support.RestoreProgress;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class RestoreSms extends IntentService
{

	public static int statusIndex = 0;				// Sms Restore status

	public static int doneIndex = 1;				// no.of Items already restored/done
	public static int totalIndex = 2; 				// Total no.of Items to be restored
	public static int duplicateIndex = 3;			// found duplicates till now
	public static int completedIndex = 4;			// Sms Restore completed
	
	private RestoreProgress progress;
	
	public RestoreSms()
	{
		super("RestoreSms");	
	}
	
	
	/** Protected methods  */
	
	@Override
	protected void onHandleIntent(Intent data)
	{
		if ( SyncManager.getInstance().isBackgroundWorkBlocked() ) 
			return;
		
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		
		Utilities.logLine("Sms Restore Service: Received restore request");
		startRestore();
		Utilities.logLine("Sms Restore Service: Stopping..");
	}
	
  
    /** Private methods  */
    
	public void startRestore()
	{
		progress = new RestoreProgress();
		
		Utilities.logLine("Sms Restore Service: Fetching backup data from table");
		
		Cursor cursor = CallLogBackupDatabase.getInstance().getBackupSmsCursor();
	
		Utilities.logLine("Sms Restore Service: Fetched backup data from table");
		restoreFromCursor(cursor);
	}
	
	
	private void restoreFromCursor(Cursor cursor)
	{
		progress = new RestoreProgress();
		
		startProgress();
		
		if ( cursor == null )
		{
			Utilities.logLine("Sms Restore Service: panic: unable to retrieve SMS messages for restore");
			finishProgress(-1);
			return;
		}
		
		if ( cursor.getCount() ==  0 )
		{
			Utilities.logLine("Sms Restore Service: no SMS messages to restore?");
			finishProgress(0);
			cursor.close();
			return;
		}
		
		ArrayList<ContentValues> smses = readSmsRows(cursor);
		cursor.close();
		
		int restored = restoreSmsList(smses);
		
		RestoreController.getInstance().finishUi();
		finishProgress(restored);
		DataRefresher.getInstance().refresh(); 
	}
	
	private ArrayList<ContentValues> readSmsRows(Cursor c)
	{
		 ArrayList<ContentValues> smses = new ArrayList<ContentValues>();
		 int totalRows = 0;
		   
         while (c.moveToNext()) 
         {	
        	int type;
        	ContentValues row = new ContentValues(6);
        	if (c.getString(c.getColumnIndex("data1")) == null)
        		continue;
        	row.put("address", c.getString(c.getColumnIndex("data1")));
        	if (c.getString(c.getColumnIndex("data2")) == null)
        		continue;
        	type = c.getInt(c.getColumnIndex("data2"));
        	row.put("read", type);
        	if (c.getString(c.getColumnIndex("data3")) == null)
        		continue;
        	row.put("body", c.getString(c.getColumnIndex("data3")));
        	if (c.getString(c.getColumnIndex("data4")) == null)
        		continue;
        	row.put("date", c.getLong(c.getColumnIndex("data4")));
        	if (c.getString(c.getColumnIndex("data5")) == null)
        		continue;
        	row.put("date_sent", c.getLong(c.getColumnIndex("data5")));
        	if (c.getString(c.getColumnIndex("data6")) == null)
        		continue;
        	row.put("type", c.getInt(c.getColumnIndex("data6")));
        	smses.add(row);
        	totalRows++;
        }

        reportTotalItems(totalRows);
			
		return smses;	
	}
	
	@SuppressWarnings("deprecation")
	private int restoreSmsList(ArrayList<ContentValues> smses)
	{
		ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();
		int start, state[];
	
		/*Check state*/
		if ( isRestoreRunning() ) {
			state = loadProgressState();
			if ( state[doneIndex] > state[duplicateIndex] )
				start = state[doneIndex];
			else
				start = state[duplicateIndex];
		
			Utilities.logLine(String.format("Service: Resuming.. from <%d>", start));
		} else {
			state = newProgressState(smses.size());
			start = 0;
			Utilities.logLine(String.format("Service: New restore session.. from <%d>", start));
		}
		
		setRestoreRunning(true);
		
		for (int index = start; index < smses.size(); index++ )
		{
			ContentValues values = smses.get(index);
				
			if ( smsExists(values) ) 
			{
				state[duplicateIndex]++;
				saveProgress(state);
				if ( state[duplicateIndex] % 10 == 0 ) {
					broadcastProgress(state);
				}
				continue;
			}
			
			if ( cr.insert(Sms.CONTENT_URI, values) == null )
				Utilities.logLine("Sms Restore Service: Restoring.. failed");
			
			if ( state[doneIndex] % 10 == 0 ) {
				Utilities.logLine(String.format("Sms Restore Service: %d of %d", state[doneIndex], state[totalIndex]));
				broadcastProgress(state);
			}
			
			state[doneIndex]++;
			saveProgress(state);

		}

		cr.delete(Uri.parse("content://sms/conversations/-1"), null, null);
		
		state[completedIndex] = 1;
		setRestoreRunning(false);
		
		saveProgress(state);
		broadcastProgress(state);
		
		cr.notifyChange(Sms.CONTENT_URI, null);
		return state[doneIndex];
	}
	
	private boolean smsExists(ContentValues sms)
	{
		ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();
	
		Uri uri = Sms.CONTENT_URI;
		String[] projection = new String[] {"_id"};
		String selection = Sms.DATE + " = ? AND " + Sms.ADDRESS + " = ? AND " + Sms.TYPE + " = ?";
		
		String date = sms.getAsString(Sms.DATE);
		String id = sms.getAsString(Sms.ADDRESS);
        String type = sms.getAsString(Sms.TYPE);
        
		String[] selectionArgs = new String[] { date, id, type };
		boolean exists = false;
		
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
		if ( cursor != null) {
			exists = cursor.getCount() > 0;
			cursor.close(); 
		}
		
		return exists;
	}
	
		
	private void broadcastProgress(int[] status)
	{
		Intent intent = new Intent("com.rolo.SmsRestoreProgress");
		intent.putExtra("SmsRestoreProgressData", status);
		
		LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).a(intent);
	}
	
	/* Prefs routines for the restore */
	private void setRestoreRunning(boolean state)
	{
		AppPreferences.putBoolean("SmsRestoreServiceStatus", state);	
	}
	
	private boolean isRestoreRunning()
	{
		return AppPreferences.getBoolean("SmsRestoreServiceStatus", false);	
	}
	
	private void saveProgress(int[] state)
	{
		AppPreferences.putInt("SmsRestoreServiceDoneSoFar", state[doneIndex]);
		AppPreferences.putInt("SmsRestoreServiceTotalToRestore", state[totalIndex]);
		AppPreferences.putInt("SmsRestoreServiceDupFoundSoFar", state[duplicateIndex]);
	}
	
	private int[] newProgressState(int totalItems)
	{
		int[] status = new int[5];
		
		status[statusIndex] = 222;
		status[doneIndex] = 0;
		status[duplicateIndex] = 0;
		status[totalIndex] = totalItems;
		status[completedIndex] = 0;
		
		return status;
	}
	
	private int[] loadProgressState()
	{
		int[] status = new int[5];
		
		status[statusIndex] = 222;
		status[doneIndex] = AppPreferences.getInt("SmsRestoreServiceDoneSoFar");
		status[totalIndex] = AppPreferences.getInt("SmsRestoreServiceTotalToRestore");
		status[duplicateIndex] = AppPreferences.getInt("SmsRestoreServiceDupFoundSoFar");
		status[completedIndex] = 0;
		
		return status;
	}
	
	/* Methods to support progress display */
	void startProgress()
	{
		progress.setStartTime(System.currentTimeMillis());
		progress.setState(ProgressState.STARTED);
		
		Utilities.logLine("Sms Restore Service: started");
	}
	
	void finishProgress(int restored)
	{
		progress.setState(ProgressState.COMPLETED);
		progress.setRestoredItems(restored);
		progress.setEndTime(System.currentTimeMillis());
		
		Utilities.logLine(String.format("Sms Restore Service: Restore completed in %d seconds, restored %d items",
					(progress.getEndTime() - progress.getStartTime())/1000L,	progress.getRestoredItems()));
	}
	
	void reportTotalItems(int totalItems)
	{
		progress.setState(ProgressState.DATA_READ);
		progress.setTotalItems(totalItems);
		
		Utilities.logLine("Sms Restore Service: total items to restore: " + totalItems);
	}

	
}
