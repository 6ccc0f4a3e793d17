package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.common.SyncScheduler;
import com.velsalin.rolo.model.ImportResult;
import com.velsalin.rolo.model.records.PendingImport;
import com.velsalin.rolo.db.ContactDatabase;
import com.velsalin.rolo.config.ConfigStore;
import com.velsalin.rolo.importer.ContactImporter;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.support.ReminderSupport;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * Intent service that runs pending network imports and syncs
 */
public class ContactImportService  extends IntentService  {

	/**
	 * These fields live on the instance across intents. hasUpdates is reset before each intent,
	 * and forceSyncAll is overwritten from every intent.
	 */
	boolean syncPerformed = false;
	boolean hasUpdates = false;
	boolean forceSyncAll = false;
	ContactImporter importer;
			
	public ContactImportService() {
		super("ContactImportService");		
	}

	/**
	 * Each one-time repair runs only while its flag is set. The flag is removed only after the
	 * repair returns, so an exception leaves the repair to run on the next intent.
	 */
	private void cleanupFlags() 
	{
		if (AppPreferences.getBoolean("KEY_WHATSAPP_CLEANUP_PENDING")) 
		{
			Utilities.log(5, "Whatsapp: Cleanup Started");
			ContactDatabase.getInstance().deleteNetworkContacts(1009);
			Utilities.log(5, "Whatsapp: Cleanup completed");
			AppPreferences.remove("KEY_WHATSAPP_CLEANUP_PENDING");
		}
		
		if (AppPreferences.getBoolean("KEY_AMAZON_DIAL_IN_FIX_REQD")) 
		{
			ContactDatabase.getInstance().repairDialInNumbers();			
			AppPreferences.remove("KEY_AMAZON_DIAL_IN_FIX_REQD");
		}	
	}
	
	/**
	 * Returns true only when an import actually ran. Network 1001 runs without an access token,
	 * while every other network needs a non-empty one. Any run sets hasUpdates, which later
	 * triggers the cache reload.
	 */
	private boolean processImport(PendingImport pendingImport, boolean syncImports)
	{
		int thisNwId =  pendingImport.getNetworkId();
		
		// These networks are not imported here
		if (thisNwId == 1008 || 
			thisNwId == 1002 ||
			thisNwId == 1009 || 
			thisNwId == 1007) {
			return false;
		}

		Utilities.log(5, "Import/sync/restart for " + thisNwId);
		
		if (!Utilities.isEmpty(importer.getAccessToken(pendingImport.getNetworkId(), pendingImport.getAccountId()))
				|| thisNwId == 1001) {			
			hasUpdates = true; 
			ImportResult importResult = importer.runImport(pendingImport, syncImports);
			
			Utilities.log(5, "NW " + Utilities.getSourceName(thisNwId) + " sync: " + syncImports + " errcode: " + importResult);
			return true;
		}

		Utilities.log(5, "Received empty token, we cannot restart");
		return false;
	}

	private void flushImporter() {
		ContactImporter importer = ContactImporter.getInstance();
		importer.flush();
	}
	
	private void clearUpgradeFlags() {
		AppPreferences.remove("KEY_UPGRADE_IN_PROGRESS");	
		AppPreferences.remove("KEY_UPGRADE_DEFAULT_IN_PROGRESS");
	}
	
	private void finishImport() {
		// Flush the importer
		flushImporter();
	}
	
	private void runScheduler() {
		SyncScheduler.getInstance().schedule();
	}

	/**
	 * Returns true if the social or pending pass ran an import, and handleImportIntent repeats
	 * this until neither does. Resumed interrupted imports never count toward the result.
	 */
	private boolean processAllPending()
	{
		boolean result = false;

		// Run import on all social media first
		result |= processSocialImports();

		// Import the back stack
		result |= processInterruptedImports();

		// Specifically process the rest
		result |= processPendingImports();

		return result;
	}

	private void syncAllNetworks() {
		ArrayList<PendingImport> pendingImportList = ContactDatabase.getInstance().getImports();

		if (pendingImportList == null) {
			Utilities.log(5, "#### not able to sync all nw ####");
			return;
		}

		for (PendingImport pendingImport : pendingImportList) {
			// Check if account exists
			if (importer.getAccessToken(pendingImport.getNetworkId(), pendingImport.getAccountId()) == null) {
				continue;
			} 
			
			// Allow force sync to happen on any network
			if (!forceSyncAll) {
				// Networks 1003 and 1004 use the social interval and all others the third-party
				// interval. forceSyncAll bypasses both.
				long syncPeriod = (pendingImport.getNetworkId() == 1003 || pendingImport.getNetworkId() == 1004) ?
						Utilities.getSocialSyncIntervalMs() : Utilities.getThirdPartySyncIntervalMs();
				
				// Check elapsed time
				if (!Utilities.hasElapsed(pendingImport.getLastSyncTime(), syncPeriod)) {
					continue;
				}
			}
			
			processImport(pendingImport, true);			
		}
	}

	/**
	 * Starts every import in state 201. This always returns ERR_CODE_SUCCESS.
	 */
	private ImportResult initiateImports()
	{
		// Initiate all new recon imports
		for (PendingImport pendingImport : ContactDatabase.getInstance().getImports()) {
			if (pendingImport.getState() == 201) 
			{
				// Resolve the reference token
				String refToken = importer.getAccessToken(pendingImport.getNetworkId(), pendingImport.getAccountId());

				// Fail only if tokens are required and is unavailable
				if (Utilities.isEmpty(refToken) && refToken == null && pendingImport.getNetworkId() != 1001)
				{ 
					continue;
				}

				processImport(pendingImport, true);
			}
		}

		return ImportResult.ERR_CODE_SUCCESS;
	}

	/**
	 * Go through the import list and run the pending social imports
	 */
	private boolean processSocialImports()
	{
		Utilities.log(5, "Checking processPendingSocialImports "); 
		boolean hasUpdates = false;
		// Social networks 1003 and 1004 in state 200 are handled before the rest.
		for (PendingImport pendingImport : ContactDatabase.getInstance().getImports()) {
			if ((pendingImport.getNetworkId() == 1003 || pendingImport.getNetworkId() == 1004) 
					&& pendingImport.getState() == 200) 
			{
				hasUpdates |= processImport(pendingImport, false);
			}
		}

		return hasUpdates;
	}
	
	/**
	 * Resumes imports left in state 204. Because this always returns false, resumed imports alone
	 * never repeat the pending loop.
	 */
	private boolean processInterruptedImports()
	{
		Utilities.log(5, "Checking processInterruptedImports "); 
		for (PendingImport pendingImport : ContactDatabase.getInstance().getImports()) {
			if (pendingImport.getState() == 204) 
			{
				// Import in progress but service stopped, need to resume
				processImport(pendingImport, false);	
			}
		}

		return false;
	}
	
	private boolean processPendingImports()
	{
		Utilities.log(5, "Checking processPendingImports "); 
		boolean hasUpdates = false;
		for (PendingImport pendingImport : ContactDatabase.getInstance().getImports()) {
			if (pendingImport.getState() == 200) 
			{
				// Send the refresh command for the network, resolve the reference token
					hasUpdates |= processImport(pendingImport, false);
			}
		}

		return hasUpdates;
	}
	
	public void handleImportIntent(Intent intent)
	{
		importer = ContactImporter.getInstance();

		String itemId = intent.getStringExtra("curRecord");
		boolean forceSync = intent.getBooleanExtra("isSync", false);
		// This local shadows the field. It only chooses between single-record work and
		// syncAllNetworks, and appears in the log. The field comes from isSyncForceAll.
		boolean forceSyncAll = intent.getBooleanExtra("isSyncAll", false);
		// With neither isSync nor isSyncAll, the record named by curRecord is imported. With
		// isSync it is synced instead.
		boolean forceImport = !forceSync && !forceSyncAll;
		
		// Normal sync is for one or all networks if they are due for sync
		// Force sync all is sync all, irrespective of what is the last sync value
		this.forceSyncAll = intent.getBooleanExtra("isSyncForceAll", false);

		// Cancel notifications
		ContactImporter.getInstance().cancelNotifications();

		Utilities.log(5, "received network id : " + itemId);
		Utilities.log(5, "Contact import service: isImport: " + forceImport + " isSync: " + forceSync + " isSyncAll: " + forceSyncAll + " isForceSyncAll: " + this.forceSyncAll);

		// Initiate all imports
		if (initiateImports() != ImportResult.ERR_CODE_SUCCESS) {
			Utilities.log(5, "!!!!! Not able to initiate import/sync exiting !!!!!!");
			return;
		}
		
		if (forceImport || forceSync) {
			processImport(ContactDatabase.getInstance().getImport(itemId), forceSync);
			syncPerformed = true;
		} else {
			syncAllNetworks();
		}
				
		Utilities.log(5, "Contact import service: Completed");
		
		// Keep going while any pass still reports work
		while(processAllPending());
		
		if (AppPreferences.getBoolean("NEED_TO_REFRESH_ALL_CONTACT_NAME_AND_PHOTO")) {
			Utilities.log(5, "================== updating all names");
			ContactImporter.getInstance().refreshAllNamesAndPhotos();
			AppPreferences.remove("NEED_TO_REFRESH_ALL_CONTACT_NAME_AND_PHOTO"); 
		}
		
		//flush importer
		finishImport();
				
		// This reads the field, set by any processImport run during this intent. The local flags
		// in the social and pending passes do not feed it.
		if (hasUpdates) {
			// Ask the cache service to reload
			Utilities.sendLocalDataRequest(66, null, null);
		} else {
			Utilities.log(5, "========= Not reloading cache, no nw is updated.");
		}
		
		Utilities.log(5, "---> (ContactImportService) requesting maiden scan for ezReminders");
		ReminderSupport.requestMaidenScan();
		
		// Sync is completed
		Utilities.markSyncCompleted();
		
		SyncManager.getInstance().onImportCompleted();
	}	
	
	/**
	 * onHandleIntent() will be called whenever Service is invoked
	 */
	@Override
	protected void onHandleIntent(Intent intent) {	
		
		Utilities.log(5, "%%%% contact import service started. %%%% test"); 
		if (SyncManager.getInstance().isBackgroundWorkBlocked())
			return;
		
		if (intent == null) {
			Utilities.log(5, "========= ContactImportService Intent is null");
			return;
		}
		
		runScheduler();
		cleanupFlags();
		
		// Read config of the network
		ConfigStore.getInstance().load();
		
		// Reset per intent so a previous intent's updates do not trigger a cache reload.
		hasUpdates = false;
		handleImportIntent(intent);
	
		// Upgrade flags are cleared and SyncManager is told only after handleImportIntent returns.
		// An exception there skips both.
		clearUpgradeFlags();
		
		SyncManager.getInstance().onImportServiceFinished();
	}
}
