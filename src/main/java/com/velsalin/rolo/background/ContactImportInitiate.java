/*
 * Handles only request code 57. It reads the network, token, account and email extras, registers
 * the account with ContactImporter, and sends the returned import id to the caller's
 * ResultReceiver under responseKey with result code 57. Any other code is logged and ignored
 * without a reply.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import com.velsalin.rolo.importer.ContactImporter;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;

/**
 * Intent service that registers a network account for import and reports its id back
 */
public class ContactImportInitiate  extends IntentService  {
	
	private ContactImporter importer;
	private ResultReceiver resultReceiver;
		
	public ContactImportInitiate() {
		super("ContactImportInitiate");		
	}	
	
	private void startImport(Intent intent)
	{
		// The extra named accessTokenValue supplies the reference token and the one named
		// accessToken supplies the account id; network defaults to 0 when absent.
		String nwRefToken = intent.getStringExtra("accessTokenValue");
		String accountId = intent.getStringExtra("accessToken");
		int nwId = intent.getIntExtra("network", 0);
		String email = intent.getStringExtra("INTENT_NEW_EMAIL");		
		
		String networkImportId = importer.addNetwork(nwId, nwRefToken, accountId, email);
		
		Utilities.log(5, "NW  id " + networkImportId + " for " + intent.getIntExtra("network", 0) + " email " + email);
		sendResponse(networkImportId, 57);
				
		// Disconnect
		importer.disconnect();
	}

	private void sendResponse(Object result, int resultCode) {
		Utilities.log(5, "Sent resp " + resultCode);
		try {
			Bundle bundle = new Bundle();
			bundle.putSerializable("responseKey", (Serializable) result);
			// Any exception from send, such as when no receiver was supplied, is caught and
			// logged, so the registration already made by addNetwork stays in place.
			resultReceiver.send(resultCode, bundle);
		} catch (Exception e) {
			e.printStackTrace();
			Utilities.log(5,
					"Exception in sendResponseToReceiver : " + e.getMessage());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (SyncManager.getInstance().isBackgroundWorkBlocked())
			return;

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (intent == null) {
			Utilities.log(5, "========= ContactImportInitiate Intent is null");
			return;
		}

		try
		{
			importer = ContactImporter.getInstance();
			
			int localDataStore = intent.getIntExtra("localDataStore", -1);
			resultReceiver = intent.getParcelableExtra("ServiceTag");
			
			Utilities.log(5, "Req received" + localDataStore);
			if (localDataStore == 57)
				startImport(intent);
		} 
		catch (Exception e) {
			e.printStackTrace();
			Utilities.log(5, "Exception in local data store service : " + e.getMessage());
		}
	}
}
