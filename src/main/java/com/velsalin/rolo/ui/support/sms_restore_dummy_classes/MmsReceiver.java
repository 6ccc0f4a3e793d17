package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {

	/**
	 * Ignores every broadcast without reading the intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// @TODO  It is a dummy class to restore Rolo SMS UI.Implementation of this blueprint is pending
	}

}
