/*
 * Runs one sync task per intent: import, export, a full contact sync, a photo sync, a triggered
 * import or a periodic run, chosen by the roloSyncServiceType extra. Import and export are
 * resumable stage machines whose stage is kept in the importStatus and exportStatus preferences.
 * Their switch cases fall through, so a run resumes at its stored stage and continues until a
 * check fails. Each setSystemSetup call here only raises the stored setup value, and an import
 * first finishes a half-done export.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.b.Analytics;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.support.RestoreController;
import com.velsalin.rolo.ui.support.SyncUiHelper;
import com.velsalin.rolo.util.Utilities;

public class RoloSyncService extends IntentService 
{
	public RoloSyncService()
	{
		super("RoloSyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if ( SyncManager.getInstance().isBackgroundWorkBlocked() ) 
			return;
		
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		
		// A null intent resumes whichever task has a stored status, import before export; the
		// default -1 means that status was never stored.
		if(intent == null) 
		{
			if ( AppPreferences.getInt("importStatus", -1) != -1 )
				runImport();
			else if ( AppPreferences.getInt("exportStatus", -1) != -1 )
 				runExport();
			
			return;
		}
		
		// An intent without the type extra defaults to 2, the export.
		int type = intent.getIntExtra("roloSyncServiceType", 2);
		Utilities.log(Log.WARN,"Rolo sync recieved intent - " + type);
		
		switch(type)
		{
		case 1:
			runImport();
			break;
			
		case 2:
			runExport();
			break;
			
		case 3:
			SyncManager.getInstance().syncAllContacts();
			break;
		
		case 4:
			SyncManager.getInstance().syncPhotos();
			break;
		
		case 5:
			SyncManager.getInstance().triggerImport();
			break;
		
		case 6:
			
			// The periodic run starts an import only when setup has reached 109, no
			// ContactImportService is running, the network is up and the sync interval has passed
			// since rolo_sync_time; otherwise each condition is logged.
			int storedState = AppPreferences.getSystemSetup();
			long syncTime = AppPreferences.getLong("rolo_sync_time");
			
			if ( (storedState >= 109) 
					&& !Utilities.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext()) 
					&& Utilities.isNetworkAvailable() 
					&& (System.currentTimeMillis() - syncTime >= Utilities.getThirdPartySyncIntervalMs()) )
			{
				AppPreferences.putBoolean("roloscope_backup_by_user", false);
				runImport();
			} 
			else
			{
				Utilities.log(Log.WARN,"not able to start periodic export/push delta");
				Utilities.log(Log.WARN,"appState < Constants.APP_STATE_AUTO_MERGE_DONE = " + (storedState < 109));
				Utilities.log(Log.WARN,"ContactImportService = " + Utilities.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext()));
				Utilities.log(Log.WARN,"Network = " + Utilities.isNetworkAvailable());
				Utilities.log(Log.WARN,"Interval = " + (System.currentTimeMillis() - syncTime  >= Utilities.getThirdPartySyncIntervalMs()));
			}
		
			break;
			
		}
	}
	
	
	private void runExport()
	{
		if ( Utilities.isPushDataBlocked() ) {
			Utilities.log(Log.WARN,"User not allowed rolo to send their data to server.");
			return;
		}
		
		// A missing status counts as 0. Status 0 runs all three stages, 2 starts at the export
		// check and 1 only handles a finished export; other values do nothing.
		int exportStatus = AppPreferences.getInt("exportStatus", 0);
		Utilities.log(Log.WARN,"EXPORT SERVICE STARTED with status = " + exportStatus);
		
		switch (exportStatus) 
		{	
		case 0:
			// A pending or running restore takes priority: the pending flag is cleared only when
			// requestStep returns 1, and export stops for this run either way.
			if ( RestoreContact.isRestorePending() || RestoreContact.isRestoreInProgress() ) {
				Utilities.log(Log.WARN,"Contact Restore progress started.... After Auto-merge Done..... ");

				if ( 1 == RestoreController.getInstance().requestStep(444))
					RestoreContact.clearRestorePending();
				
				break;
			} 
			

			if ( Utilities.isServiceRunning(RestoreContact.class, ApplicationNekt.getAppContext()) ) { //If Restore has been StartedByUser
				break; //Skip the export while the restore service runs
			}
			
		case 2:
			
			if ( AppPreferences.getSystemSetup() < 105 )
				AppPreferences.setSystemSetup(105);
			
			if ( SyncManager.getInstance().canExport() == false )
				break;
			
		case 1:
			
			if ( SyncManager.getInstance().exportFinished() )
			{
				if ( AppPreferences.getSystemSetup() < 107 )
					AppPreferences.setSystemSetup(107);
				
				int appState = AppPreferences.getSystemSetup();
				
				long syncTime = AppPreferences.getLong("rolo_sync_time");
			
				// At setup 109 with the interval elapsed, the status is reset to 0 and export
				// starts again from the top; at 109 without a due interval only the post-export
				// tasks run.
				if ( (appState == 109) && Utilities.isNetworkAvailable() && (System.currentTimeMillis() - syncTime >= Utilities.getThirdPartySyncIntervalMs()) )
				{
					AppPreferences.putInt("exportStatus", 0);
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
		
		Utilities.log(Log.WARN,"EXPORT SERVICE COMPLETED with status = " + AppPreferences.getInt("exportStatus"));
	}
	
	
	private void runPostExportTasks()
	{
		Utilities.log(Log.WARN,"PhotoDownloadService start here... after export completed.. ");
		Utilities.startPhotoDownload();
			
		if ( AppPreferences.getBoolean("KEY_FORCE_PROFILE_SET_SYNC", false) ) // Profile set completed...
		{
			Utilities.log(Log.WARN,"***Profile change: Force sync cleanup.... FLAG RESET");
			AppPreferences.remove("KEY_FORCE_PROFILE_SET_SYNC");
		}
		
	}

	
	/**
	 * An export left at status 1 is retried first, and the import is abandoned if the status is
	 * still 1 afterwards.
	 */
	private void runImport()
	{
		//Finish a pending export before starting the import
		if ( AppPreferences.getInt("exportStatus", 0) == 1 )
		{
			runExport();
			if ( AppPreferences.getInt("exportStatus", 0) == 1 )
				return;
		}
		
		int importStatus = AppPreferences.getInt("importStatus", 0);
		Utilities.log(Log.WARN,"ImportContactData SERVICE STARTED import status = " + importStatus);
		
		// Status 0 checks the network and prepares the import, 1 checks canProceedTo(1), and 2
		// completes a pending upload and posts event 66; a failed check breaks out of the
		// fall-through.
		switch (importStatus)
		{
			case 0:
				
				// Without a network, offline signup handling runs only while setup is below 102,
				// and the import stops either way.
				if ( Utilities.isNetworkAvailable() == false )
				{
					Utilities.log(Log.WARN,"No internet while signin/signup");
					
					if ( AppPreferences.getSystemSetup() < 102 )
						Utilities.handleOfflineSignup();
						
					break;
				}
				else if ( AppPreferences.getSystemSetup() < 102 )
					AppPreferences.setSystemSetup(102);
				
				SyncManager.getInstance().prepareImport();
				
				SyncUiHelper.resetSyncUi();
				
				if ( SyncManager.getInstance().canImport() == false )
					break;
		
			case 1:
	
				if ( SyncManager.getInstance().canProceedTo(1) == false )
					break;
				
			case 2:
				
				if ( SyncManager.getInstance().hasPendingUpload() ) 
				{	
					SyncManager.getInstance().completeImport();
					
					Utilities.postEvent(66, null, null);
				}
				
				break;
		}
		
		Utilities.log(Log.WARN,"ImportContactData SERVICE COMPLETED import status = " + AppPreferences.getInt("importStatus"));
	}
}
