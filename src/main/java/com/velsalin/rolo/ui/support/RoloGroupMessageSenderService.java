/*
 * Sends one SMS body to every recipient of a group through SmsSender, linking each send to a
 * single thread id. onHandleIntent reads the recipient list, body, SIM slot and thread id from the
 * intent. If no thread id is given, it normalizes the recipients' numbers and asks the mms-sms
 * content provider for a thread id covering all of them. It then sends to each recipient in list
 * order.
 */
package com.velsalin.rolo.ui.support;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.model.Recipient;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Random;

/**
 * Handles Sending Group messages
 *
 */
public class RoloGroupMessageSenderService extends IntentService {
	public RoloGroupMessageSenderService() {
		super("RoloGroupMessageSenderService");
	}

	private long resolveThreadId(ArrayList<Recipient> recipientList) {
		String[] addresses = toAddresses(recipientList);
		return createThreadId(addresses);
	}

	private long createThreadId(String[] addresses)  {
		// Each address is added as a repeated "recipient" query parameter, so the provider
		// receives the whole address set in one query.
		Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
		for (String address : addresses)
			uriBuilder.appendQueryParameter("recipient", address);
		Uri uri = uriBuilder.build();

		Cursor cursor = ApplicationNekt.getInstance().getContentResolver().query(uri,
				new String[] { "_id" }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					long threadId = cursor.getLong(0);
					cursor.close();
					logMessage("createThreadId: new thread created: " + threadId);
					return threadId;
				} else {
					logMessage("createThreadId: couldn't read from cursor for URI: " + uri.toString());
				}
			} finally {
				cursor.close();
			}
		}
		// Reached when the cursor is null or has no rows. A random long then serves as the thread
		// id, so sending still goes ahead.
		long randomId = new Random().nextLong();
		logMessage("createThreadId: NULL cursor for URI: " + uri.toString() + ", so returning random value: " + randomId);
		return randomId;
	}

	
	/**
	 * Schedules message for sending via the given SIM slot
	 */
	private void sendToRecipients(long groupThreadId, ArrayList<Recipient> recipientList, String msgBody, int simSlot) {
		for (Recipient recipient : recipientList) {
			// send one-by-one
			logMessage(String.format("Sending to %s using no %s", recipient.getName() != null ? recipient.getName() : "Unknown", recipient.getNumber()));
			// The same slot is wrapped in a one-element array for every recipient, so all of the
			// group's messages use one SIM.
			int[] simNumArr = {simSlot};
			SmsSender.getInstance().sendSms(ApplicationNekt.getAppContext(), 
					recipient.getNumber(),
					msgBody, simNumArr, groupThreadId);
		}
	}
	
	private void logMessage(String message) {
		Utilities.log(5, "---> Group SMS (Service): " + message);
	}

	private String[] toAddresses(ArrayList<Recipient> recipientList) {
		String[] addresses =  new String[recipientList.size()];
		for (int i=0; i<recipientList.size(); i++) {
			Recipient recipient = recipientList.get(i);
			addresses[i] = Utilities.normalizeNumber(recipient.getNumber());
			logMessage(String.format("Sending to %s using no %s", recipient.getName() != null ? recipient.getName() : "Unknown", recipient.getNumber()));
		}
		return addresses;
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		ArrayList<Recipient>  recipientList = workIntent.getParcelableArrayListExtra("GroupSmsLogDataArrayList");
		// A missing list stops the service before any thread lookup or send.
		if (recipientList == null) {
			logMessage("Service: Doing nothing, recipientList NULL ! ");
			return;
		}
		
		String msgBody = workIntent.getStringExtra("GroupSmsMessageBody");
		// Defaults to -1 when no slot is given, and that value is passed on unchanged.
		int phoneNoToSendVia = workIntent.getIntExtra("GroupSmsSimSlot", -1);
		
		long groupThreadId = workIntent.getLongExtra("GroupSmsThreadId", -1);
		
		logMessage(String.format("Sending to %s group via SIM %d", groupThreadId == -1 ? "new": "existing", phoneNoToSendVia));
		
		// -1 marks a group with no existing thread.
		if (groupThreadId == -1) {
			// new group: obtain a thread id for its recipients first
			groupThreadId = resolveThreadId(recipientList);
			logMessage("Created thread for new group, id: " + groupThreadId);
		}

		sendToRecipients(groupThreadId, recipientList, msgBody, phoneNoToSendVia);  
	}
}
