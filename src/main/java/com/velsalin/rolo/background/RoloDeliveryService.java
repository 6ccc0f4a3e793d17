/*
 * Processes delivery requests passed as a list of keys in the intent. The reminder key is the only
 * key, and it triggers a scan of every stored reminder that notifies or reschedules each one
 * according to its read count.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

// Handles pending deliveries such as reminders
public class RoloDeliveryService extends IntentService
{
	// Tag for intent id
	public static String deliveryServiceKey = "rolo_delivery_service_key";
	
	// Reminder ids
	public static String reminderToOther = "reminder_to_other";
	
	/**
	 * Returns a new list on each call holding reminderToOther, for callers to put in the intent
	 * extra.
	 */
	public static ArrayList<String> getDeliveryKeys()
	{
		ArrayList<String> deliveryKeys = new ArrayList<String>();
		
		// Add all reminder keys
		deliveryKeys.add(reminderToOther);
		
		return deliveryKeys;
	}
	
	public RoloDeliveryService()
	{
		super("RoloDeliveryService");
	}

	/**
	 * Nothing runs while background work is blocked or when the intent is null, and a missing
	 * extra list or one without the reminder key leaves the reminders untouched.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{		
		if ( SyncManager.getInstance().isBackgroundWorkBlocked() ) 
			return;
		
		// If there is no intent
		if(intent == null)
		{
			Utilities.log(Log.WARN,"========= RoloDeliveryService Intent is null");
			
			return;
		}
		
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		Utilities.log(Log.WARN, "Rolo DELIVERY service started.. ");
		
		ArrayList<String> itemIds = intent.getStringArrayListExtra(deliveryServiceKey);
		if(itemIds != null && itemIds.contains(reminderToOther))
		{
			checkPendingReminders();
		}
		
	}
		
	
	/***********************************************
	 ****************** Reminder ******************
	 **********************************************/
	
	private void checkPendingReminders()
	{
		Utilities.log(Log.WARN, "Pending reminder check : STARTED"); 
			
		//Get all pending reminders
		ArrayList<ConversationInfo> cloudFiles = ReminderManager.getInstance().getAllReminders();
		for (ConversationInfo cloudFile : cloudFiles) 
		{	
			// A read count of 1 sends the reminder notification and 4 reschedules it; any other
			// count is skipped.
			if(cloudFile.getReadCount() == 1)
			{
				SyncManager.getInstance().sendReminderNotification(cloudFile);
			}
			else if(cloudFile.getReadCount() == 4)
			{
				SyncManager.getInstance().rescheduleReminder(cloudFile);
			}
		}
		
		Utilities.log(Log.WARN, "Pending reminder check : END");  
	}
	
	
}
