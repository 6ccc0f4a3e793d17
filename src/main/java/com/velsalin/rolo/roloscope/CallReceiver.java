/*
 * Turns phone-state and new-outgoing-call broadcasts into RoloBubble entries for RoloscopeManager,
 * or into call-end events. onReceive stops early on setup value 100, on a busy sync, or when the
 * block manager's check of a ringing number returns true. It then pauses the block manager. On the
 * first call ever, with caller ID off, or without overlay permission, it only forwards idle states
 * to CallStateManager. Otherwise ringing and outgoing numbers become bubbles, and an idle state
 * ends the call in both managers.
 */
package com.velsalin.rolo.roloscope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.contacts.CallStateManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

public class CallReceiver extends BroadcastReceiver {
	
	/**
	 * Returns true only for a ringing state whose number the block manager's check returns true
	 * for; missing extras or any other state gives false, and onReceive stops when this is true.
	 */
	private boolean shouldShowOverlay(Intent intent) {
		 boolean flag = false;
		 Bundle extras = intent.getExtras();
		 if (extras == null)
			 return flag;

		 String stateStr = extras.getString(TelephonyManager.EXTRA_STATE);
		 String incomingNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
		 if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(stateStr)) {
			 flag = BlockManager.getInstance().checkIncomingCall(incomingNumber, true, true);
		 }
		 return flag;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Utilities.log(5, "---> CallReceiver - on receive");

		if(AppPreferences.getSystemSetup() == 100 || SyncManager.getInstance().isBusy()) {
			return;
		}
		if (shouldShowOverlay(intent))
			return;

		boolean skipOverlay = false;
		
		// The overlay is not shown for the very first call.
		if (!AppPreferences.getBoolean3("KEY_IS_FIRST_CALL_ROLOSCOPE_DONE")) {
			// The flag is stored before skipping, so only the first call that gets this far is
			// skipped and every later call sees it set.
			AppPreferences.putBoolean("KEY_IS_FIRST_CALL_ROLOSCOPE_DONE", true);
			Utilities.log(5, "----> Rejected - roloscope for first call.");
			skipOverlay = true;
		}

		BlockManager.getInstance().setPaused(true);
		if (skipOverlay || !AppPreferences.isCallerIdEnabled() || !PermissionHelper.canDrawOverlays()) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();

			if (!Utilities.isEmpty2(action) && bundle != null) {
				String stateStr = bundle.getString(TelephonyManager.EXTRA_STATE);
				if (!Utilities.isEmpty2(stateStr) && TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(stateStr)) {
					CallStateManager.getInstance().postCallEndEvent();
				}
			}

			Utilities.log(5, "Permission denied to draw overlays.");
			return;
		}

		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		RoloBubble bubble = new RoloBubble();

		if (Utilities.isEmpty2(action) || bundle == null) {
			Utilities.log(5, "Call receiver got empty action/bundle.");
			return;
		}

		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equalsIgnoreCase(action)) {
			String stateStr = bundle.getString(TelephonyManager.EXTRA_STATE);
			String number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

			if (Utilities.isEmpty2(stateStr))
				return;

			if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(stateStr) && !Utilities.isEmpty2(number)) {
				bubble.setRawNumber(number);
				String normalizedNo = Utilities.extractDigits(number);
				// Numbers whose extracted digits are fewer than six characters, for example five
				// digits, are dropped and no bubble is added.
				if (normalizedNo != null && normalizedNo.length() >= 6) {
					bubble.setCallType(11);
					bubble.setNormalizedNumber(normalizedNo);
					RoloscopeManager.getInstance().addCallData(bubble);
				}
			}

			// Checked separately from ringing, so an idle broadcast both closes the roloscope
			// session and posts the call-end event.
			if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(stateStr)) {
				RoloscopeManager.getInstance().onCallEnded();
				CallStateManager.getInstance().postCallEndEvent();
			}

		}else if (Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(action)) {
			String number = bundle.getString(Intent.EXTRA_PHONE_NUMBER);

			if (!Utilities.isEmpty2(number)) {
				bubble.setRawNumber(number);
				String normalizedNo = Utilities.extractDigits(number);
				if (normalizedNo != null && normalizedNo.length() >= 6) {
					bubble.setCallType(12);
					bubble.setNormalizedNumber(normalizedNo);
					RoloscopeManager.getInstance().addCallData(bubble);
				}
			}
		}
	}
}
