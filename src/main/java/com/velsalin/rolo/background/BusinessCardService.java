/*
 * Background worker for the business card queues. After passing the block, network and permission
 * gates, it reads an optional card id and error flag from the intent and routes them to
 * BusinessCardManager. With no id (-1), every queue step runs. With an id, the card's stored state
 * picks a single step.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;

import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.businesscard.BusinessCardManager;
import com.velsalin.rolo.contacts2.CardDao;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class BusinessCardService extends IntentService {
	public BusinessCardService() 
	{
		super("BusinessCardService");
	}

	/**
	 * Routes on the card's state: 2 or 3 sends the card, 4 runs OCR for it, and any other state or
	 * an unknown id does nothing. retryCard runs before the card is loaded, so the switch sees the
	 * state as that call left it.
	 */
	private void dispatchCardAction(long businessCardDownloadId, boolean isError)
	{
		// No specific card given: run every queue step
		if (businessCardDownloadId == -1)
		{
			BusinessCardManager.getInstance().sendOfflineCards(businessCardDownloadId);
			BusinessCardManager.getInstance().processOcrQueue(businessCardDownloadId);
			BusinessCardManager.getInstance().resumePendingDownsampling();
			return;
		}
		
		// Mark as error
		if (isError) BusinessCardManager.getInstance().retryCard(businessCardDownloadId);
		BusinessCard pendingDownload = CardDao.getInstance().getCard(businessCardDownloadId);
		
		if (pendingDownload == null)
			return;
		
		switch (pendingDownload.getState())
		{
		case 2:
		case 3:
			BusinessCardManager.getInstance().sendOfflineCards(businessCardDownloadId);
			break;
		case 4:
			BusinessCardManager.getInstance().processOcrQueue(businessCardDownloadId);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (SyncManager.getInstance().isBackgroundWorkBlocked())
			return;

		// Without a network, the intent is dropped after the internet receiver is enabled; no card
		// work happens on this call.
		if (!Utilities.isNetworkAvailable()) {
			Utilities.log(5, "BizCard: No internet");
			Utilities.enableInternetReceiver();
			return;
		}
		
		if (!PermissionManager.getInstance().hasPermissionsFor(120)) {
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
