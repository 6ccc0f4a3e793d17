package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;

import com.velsalin.rolo.cards.PendingDownload;
import com.velsalin.rolo.cards.SyncQueue;
import com.velsalin.rolo.db.DownloadStore;
import com.velsalin.rolo.features.FeatureFlags;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class BusinessCardService extends IntentService {
	public BusinessCardService() 
	{
		super("BusinessCardService");
	}

	private void dispatchCardAction(long businessCardDownloadId, boolean isError)
	{
		// No specific card given: run every queue step
		if (businessCardDownloadId == -1)
		{
			SyncQueue.getInstance().processInsert(businessCardDownloadId);
			SyncQueue.getInstance().processAdd(businessCardDownloadId);
			SyncQueue.getInstance().processQueue();
			return;
		}
		
		// Mark as error
		if (isError) SyncQueue.getInstance().markError(businessCardDownloadId);
		PendingDownload pendingDownload = DownloadStore.getInstance().getDownload(businessCardDownloadId);
		
		if (pendingDownload == null)
			return;
		
		switch (pendingDownload.getType())
		{
		case 2:
		case 3:
			SyncQueue.getInstance().processInsert(businessCardDownloadId);
			break;
		case 4:
			SyncQueue.getInstance().processAdd(businessCardDownloadId);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (SyncManager.getInstance().isBackgroundWorkBlocked())
			return;

		if (!Utilities.isNetworkAvailable()) {
			Utilities.log(5, "BizCard: No internet");
			Utilities.enableInternetReceiver();
			return;
		}
		
		if (!FeatureFlags.getInstance().isPermissionGranted(120)) {
			Utilities.log(5, "BizCard: Storage permission not granted. Skip business card service.");
			return;
		}

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		long businessCardDownloadId = -1;
		boolean isError = false;

		if (intent != null) {
			businessCardDownloadId = intent.getLongExtra("intentBusinessCardId", -1);
			isError = intent.getBooleanExtra("intentIsBusinessCardError", false);
		}

		dispatchCardAction(businessCardDownloadId, isError);
	}
}
