package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsalin.rolo.util.Utilities;

/**
 * Only logs the broadcast. The intent's contents are not read.
 */
public class MmsBroadcastReceiver extends BroadcastReceiver {

	// * @TODO It is a dummy class to restore Rolo SMS UI.Implementation of this blueprint is pending
	public MmsBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Utilities.debugLog("-----> Received MmsBroadcastReceiver <-------------");
		
	}
	
}
