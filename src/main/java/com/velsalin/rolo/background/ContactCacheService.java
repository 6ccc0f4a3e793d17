/*
 * Reloads the contact profiles and cache on request and reports back through the ResultReceiver
 * passed in the intent under ServiceTag. Request code 66 always reloads, while 49 skips the reload
 * during a network import. Either way, the reply carries a null payload with the request code as
 * its result code. Other codes are only logged and get no reply.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;

public class ContactCacheService extends IntentService {

	ContactCache contactCache;
	private ResultReceiver receiver;
	private int dataStore;

	private Context context;

	public ContactCacheService() {
		super("ContactCacheService");
	}

	private void sendResponse(Object result, int resultCode) {
		try {
			Bundle bundle = new Bundle();
			bundle.putSerializable("responseKey", (Serializable) result);

			// A request without a receiver still does the reload; only the reply is skipped.
			if (receiver != null) {
				receiver.send(resultCode, bundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utilities.log(5,
					"Exception in sendResponseToReceiver : " + e.getMessage());
		}
	}

	private void refreshCache(boolean isInitial, int res) {
		// isInitial bypasses the import check, so case 66 reloads even while a network import is
		// running.
		if (!isInitial
				&& ContactDatabase.getInstance().isNetworkImportInProgress()) {
			Utilities.log(5, "Not refreshing cache, network import is going on");
		} else {
			com.velsalin.rolo.contacts2.ContactStore.getInstance().loadProfiles();
			contactCache.loadCache();
		}
		
		sendResponse(null, res);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (SyncManager.getInstance().isBackgroundWorkBlocked())
			return;

		context = ApplicationNekt.getAppContext();
		contactCache = ContactCache.getInstance();

		if (intent == null) {
			Utilities.log(5,
					"========= ContactCacheService Intent is null");
			return;
		}

		dataStore = intent.getIntExtra("localDataStore", -1);
		receiver = intent.getParcelableExtra("ServiceTag");

		switch (dataStore) {
		case 66: {
			refreshCache(true, dataStore);
			break;
		}
		
		case 49: {
			refreshCache(false, dataStore);
			break;
		}

		default: {
			Utilities.log(5, "Unsupported cache case");
		}
		}
	}
}
