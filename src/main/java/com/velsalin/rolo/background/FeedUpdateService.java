/*
 * Runs a background refresh of all feeds when started by an intent, unless the sync manager
 * reports background work as blocked. onHandleIntent lowers the thread priority, takes the shared
 * feed sync manager, reads an integer sync type from the intent and passes control to syncFeed,
 * which calls refreshAllFeeds with a spam flag.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.ResultReceiver;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.homefeed.FeedSyncManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

/**
 * Service runner class for feed syncing 
 *
 */

public class FeedUpdateService extends IntentService {

	private Context context;
	private FeedSyncManager feedSyncer;
	@SuppressWarnings("unused")
	private ResultReceiver resultReceiver;
	private int syncType;

	public FeedUpdateService() {
		super("FeedUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		if (SyncManager.getInstance().isBackgroundWorkBlocked())
			return;
	
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		
		context = ApplicationNekt.getAppContext();
		feedSyncer = FeedSyncManager.getInstance();
	
		if (workIntent == null) {
			Utilities.log(5,"========= FeedUpdateService Intent is null");
		} else if (workIntent != null) {
			
			// The sync type arrives under the "localDataStore" key. A missing extra gives -1,
			// which matches no case, so nothing runs.
			syncType = workIntent.getIntExtra("localDataStore", -1);
			resultReceiver = workIntent.getParcelableExtra("ServiceTag"); 		
			
			// 51 refreshes feeds including spam and 52 refreshes them without it. Any other value
			// does nothing and logs nothing.
			switch (syncType) {
				case 51:
					this.syncFeed(true);
					break;
				case 52:
					this.syncFeed(false);
					break;
			}
		}
	}
	
	public void syncFeed(boolean include_spam) {
		Utilities.log(5, "Feed Sync service initiated");
		
		feedSyncer.refreshAllFeeds(include_spam);
				
		Utilities.log(5, "Feed Sync service completed");
	}	
}
