package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.b.Analytics;
import com.velsalin.rolo.f.AppPrefs;
import com.velsalin.rolo.u.AppState;
import com.velsalin.rolo.ui.support.RestoreController;
import com.velsalin.rolo.ui.support.SyncUiHelper;
import com.velsalin.rolo.util.AppUtils;

public class RoloSyncService extends IntentService 
{
	public RoloSyncService()
	{
		super("RoloSyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if ( AppState.getInstance().isStopped() ) 
			return;
		
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		
		if(intent == null) 
		{
			if ( AppPrefs.getInt("importStatus", -1) != -1 )
				runImport();
			else if ( AppPrefs.getInt("exportStatus", -1) != -1 )
 				runExport();
			
			return;
		}
		
		int type = intent.getIntExtra("roloSyncServiceType", 2);
		AppUtils.log(Log.WARN,"Rolo sync recieved intent - " + type);
		
		switch(type)
		{
		case 1:
			runImport();
			break;
			
		case 2:
			runExport();
			break;
			
		case 3:
			AppState.getInstance().syncContacts();
			break;
		
		case 4:
			AppState.getInstance().syncPhotos();
			break;
		
		case 5:
			AppState.getInstance().triggerImport();
			break;
		
		case 6:
			
			int storedState = AppPrefs.getStoredState();
			long syncTime = AppPrefs.getLong("rolo_sync_time");
			
			if ( (storedState >= 109) 
					&& !AppUtils.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext()) 
					&& AppUtils.isNetworkAvailable() 
					&& (System.currentTimeMillis() - syncTime >= AppUtils.getSyncInterval()) )
			{
				AppPrefs.putBoolean("roloscope_backup_by_user", false);
				runImport();
			} 
			else
			{
				AppUtils.log(Log.WARN,"not able to start periodic export/push delta");
				AppUtils.log(Log.WARN,"appState < Constants.APP_STATE_AUTO_MERGE_DONE = " + (storedState < 109));
				AppUtils.log(Log.WARN,"ContactImportService = " + AppUtils.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext()));
				AppUtils.log(Log.WARN,"Network = " + AppUtils.isNetworkAvailable());
				AppUtils.log(Log.WARN,"Interval = " + (System.currentTimeMillis() - syncTime  >= AppUtils.getSyncInterval()));
			}
		
			break;
			
		}
	}
	
	
	private void runExport()
	{
		if ( AppUtils.isSendDisabled() ) {
			AppUtils.log(Log.WARN,"User not allowed rolo to send their data to server.");
			return;
		}
		
		int exportStatus = AppPrefs.getInt("exportStatus", 0);
		AppUtils.log(Log.WARN,"EXPORT SERVICE STARTED with status = " + exportStatus);
		
		switch (exportStatus) 
		{	
		case 0:
			if ( RestoreContact.isRestorePending() || RestoreContact.isRestoreInProgress() ) {
				AppUtils.log(Log.WARN,"Contact Restore progress started.... After Auto-merge Done..... ");

				if ( 1 == RestoreController.getInstance().requestStep(444))
					RestoreContact.clearRestorePending();
				
				break;
			} 
			

			if ( AppUtils.isServiceRunning(RestoreContact.class, ApplicationNekt.getAppContext()) ) { //If Restore has been StartedByUser
				break; //Skip the export while the restore service runs
			}
			
		case 2:
			
			if ( AppPrefs.getStoredState() < 105 )
				AppPrefs.setStoredState(105);
			
			if ( AppState.getInstance().canExport() == false )
				break;
			
		case 1:
			
			if ( AppState.getInstance().exportFinished() )
			{
				if ( AppPrefs.getStoredState() < 107 )
					AppPrefs.setStoredState(107);
				
				int appState = AppPrefs.getStoredState();
				
				long syncTime = AppPrefs.getLong("rolo_sync_time");
			
				if ( (appState == 109) && AppUtils.isNetworkAvailable() && (System.currentTimeMillis() - syncTime >= AppUtils.getSyncInterval()) )
				{
					AppPrefs.putInt("exportStatus", 0);
					runExport();
				} 
				else if(appState == 109){
				
					runPostExportTasks();
				}
				
				if ( ApplicationNekt.analyticsEnabled )
				{

					Analytics.getInstance().trackEvent("sync_success");

				}
			}
			
			break;
		}
		
		AppUtils.log(Log.WARN,"EXPORT SERVICE COMPLETED with status = " + AppPrefs.readInt("exportStatus"));
	}
	
	
	private void runPostExportTasks()
	{
		AppUtils.log(Log.WARN,"PhotoDownloadService start here... after export completed.. ");
		AppUtils.startPhotoDownload();
			
		if ( AppPrefs.getBoolean("KEY_FORCE_PROFILE_SET_SYNC", false) ) // Profile set completed...
		{
			AppUtils.log(Log.WARN,"***Profile change: Force sync cleanup.... FLAG RESET");
			AppPrefs.remove("KEY_FORCE_PROFILE_SET_SYNC");
		}
		
	}

	
	private void runImport()
	{
		//Finish a pending export before starting the import
		if ( AppPrefs.getInt("exportStatus", 0) == 1 )
		{
			runExport();
			if ( AppPrefs.getInt("exportStatus", 0) == 1 )
				return;
		}
		
		int importStatus = AppPrefs.getInt("importStatus", 0);
		AppUtils.log(Log.WARN,"ImportContactData SERVICE STARTED import status = " + importStatus);
		
		switch (importStatus)
		{
			case 0:
				
				if ( AppUtils.isNetworkAvailable() == false )
				{
					AppUtils.log(Log.WARN,"No internet while signin/signup");
					
					if ( AppPrefs.getStoredState() < 102 )
						AppUtils.handleOfflineSignup();
						
					break;
				}
				else if ( AppPrefs.getStoredState() < 102 )
					AppPrefs.setStoredState(102);
				
				AppState.getInstance().prepareImport();
				
				SyncUiHelper.resetSyncUi();
				
				if ( AppState.getInstance().canImport() == false )
					break;
		
			case 1:
	
				if ( AppState.getInstance().canProceedTo(1) == false )
					break;
				
			case 2:
				
				if ( AppState.getInstance().hasPendingUpload() ) 
				{	
					AppState.getInstance().completeImport();
					
					AppUtils.postEvent(66, null, null);
				}
				
				break;
		}
		
		AppUtils.log(Log.WARN,"ImportContactData SERVICE COMPLETED import status = " + AppPrefs.readInt("importStatus"));
	}
}
