/*
 * Receives an alarm broadcast and, unless SyncManager reports background work as blocked, only
 * writes a log entry; it starts no other work.
 */
package com.velsalin.rolo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class BusinessCardAlarmReceiver extends BroadcastReceiver {
	

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	if (SyncManager.getInstance().isBackgroundWorkBlocked())
			return;

    	Utilities.log(5, "BizCard: Alarm fired"); 
    }
}
