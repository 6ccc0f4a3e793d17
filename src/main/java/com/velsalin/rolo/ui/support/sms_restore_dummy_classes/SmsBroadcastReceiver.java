/*
 * Receives incoming SMS broadcasts and hands their extras to RoloNewSmsHandlerService under a wake
 * lock, so decoding and storing happen in the service. The service must call completeWakefulIntent
 * with the same intent to release that lock.
 */
package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.util.Utilities;

/**
 * Handles received SMS messages
 * 
 */
public class SmsBroadcastReceiver extends WakefulBroadcastReceiver {

	private static void logMessage(String message) {
		Utilities.log(5, "---> New SMS: " + message);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logMessage("Incoming SMS from SMS_DELIVER - we are the default app");

		// No reason to continue if we didn't detect any messages
		if (intent.getExtras() == null) {
			return;
		}

		Intent pushIntent = new Intent(context, RoloNewSmsHandlerService.class);
		Bundle bundle = intent.getExtras();
		pushIntent.putExtra(context.getString(R.string.ROLO_NEW_SMS_BUNDLE), bundle);

		// For dual-SIM support
		int subscriptionId = -1;
		// Without a "subscription" extra the id stays -1. The default of 0 is never used, because
		// hasExtra was checked first.
		if (intent.hasExtra("subscription")) {
			subscriptionId = intent.getIntExtra("subscription", 0);
			logMessage("Received Sim info: " + subscriptionId);
		}
		pushIntent.putExtra(context.getString(R.string.ROLO_NEW_SMS_SIM), subscriptionId);
		
		startWakefulService(
				ApplicationNekt.getAppContext(), pushIntent);
	}
	
}
