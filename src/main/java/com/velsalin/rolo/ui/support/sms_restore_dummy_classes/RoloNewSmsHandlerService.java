/*
 * Turns the PDUs of an incoming SMS into rows in the system SMS inbox, then updates the
 * notification and related state. onHandleIntent reads the PDU bundle and subscription id that
 * SmsBroadcastReceiver stored under resource-string keys. extractMessages decodes the PDUs and
 * groups them by sender, so the parts of a multipart message become one body. buildContentValues
 * turns each group into an inbox row. The wake lock taken by the receiver is released on both the
 * early-return path and the normal end.
 */
package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony.Sms;
import android.telephony.SmsMessage;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.SmsNotifier;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.Analytics;
import com.velsalin.rolo.blocking.BlockedNumbers;
import com.velsalin.rolo.ui.support.SmsSender;
import com.velsalin.rolo.util.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Called by {@link SmsBroadcastReceiver}
 * running in a wakelock
 * 
 */
public class RoloNewSmsHandlerService extends IntentService {

	public RoloNewSmsHandlerService() {
		super("RoloNewSmsHandlerService");
	}

	Context context;

	// Should probably store the other attributes too ...
	private static class PendingSms {
		String body;
		Long dateSent;
		int status;
		int subId;
		
		/**
		 * Date sent and status come from the PDU passed here, which for a multipart message is its
		 * first part. Later parts only extend body.
		 */
		public PendingSms(SmsMessage message, int subId) {
			this.body = message.getMessageBody();
			this.dateSent = message.getTimestampMillis();
			this.status = message.getStatus();
			this.subId = subId;
		}
	}

	private ContentValues buildContentValues(String address,
			PendingSms pendingSms) {
		ContentValues values = new ContentValues();
		if (Utilities.isEmpty(address)) {
			address = "Unknown Sender";
		}
		values.put(Sms.ADDRESS, address);
		values.put(Sms.BODY, pendingSms.body);
		// DATE records when the row is written on this device, while DATE_SENT keeps the sender's
		// timestamp from the PDU.
		values.put(Sms.DATE, System.currentTimeMillis());
		values.put(Sms.DATE_SENT, pendingSms.dateSent);

		// check whether message needs to be muted because its COMING
		// from a BLOCKED number
		if (BlockedNumbers.getInstance().isBlocked(address, false, true)) {
			Utilities.log(5, Utilities.maskPhoneNumber(address) +
					"---> Number is blocked. So, marked as read");
			// Messages from blocked numbers are still stored but marked read, so they do not show
			// as unread.
			values.put(Sms.READ, 1);
			Analytics.getInstance().logEvent("block_sms");
		} else {
			values.put(Sms.READ, 0);
		}

		values.put(Sms.STATUS, pendingSms.status);

		values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
		values.put(Sms.SEEN, 0);

		// Add support for dual SIM devices
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			// The subscription column exists only from API 22, so older devices store no SIM
			// information. The id may be -1 when the receiver found no subscription extra.
			values.put(Sms.SUBSCRIPTION_ID, pendingSms.subId);
		}
		return values;
	}

	private static Map<String, PendingSms> extractMessages(Bundle bundle, int subscriptionId) {
		// Returning null means there is nothing to store; the caller then only releases the wake
		// lock.
		if (bundle == null || !bundle.containsKey("pdus")) {
			return null;
		}

		Object[] pdusBundle = (Object[]) bundle.get("pdus");
		if (pdusBundle == null || pdusBundle.length == 0) {
			return null;
		}

		Map<String, PendingSms> messageBlobs =
				new HashMap<String, PendingSms>(pdusBundle.length);
		SmsMessage[] msgs = new SmsMessage[pdusBundle.length];

		String address = null;
			logMessage("pdus length: " + pdusBundle.length);
			for (int i = 0; i < pdusBundle.length; i++) {
				// Create a SmsMessage from each pdu
				if (Build.VERSION.SDK_INT >= 23) {
					// From API 23 the bundle's format extra is passed in, so each PDU is decoded
					// with the encoding it arrived in.
					String format = bundle.getString("format");
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdusBundle[i], format);
				} else {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdusBundle[i]);
				}
				address = msgs[i].getOriginatingAddress();

				// Work out whether we have seen messages from this number before
				if (Utilities.isEmpty(address)) {
					logMessage("null address, setting to <Unknown sender>");
					address = "Unknown sender";
				}
				// Parts are keyed by originating address and joined in PDU order. For example,
				// parts "Hel" and "lo" from one number give "Hello", while a part from another
				// number gets its own entry.
				if (!messageBlobs.containsKey(address)) {
					logMessage("Received new message from " + Utilities.maskPhoneNumber(address));
					messageBlobs.put(address, new PendingSms(msgs[i], subscriptionId));
				} else {
					logMessage("Received multipart SMS from " + Utilities.maskPhoneNumber(address));
					PendingSms before = messageBlobs.get(address);
					String append = before.body + msgs[i].getMessageBody();
					logMessage(String.format("Appended body length[%d]", append.length()));
					before.body = append;
					messageBlobs.put(address, before);
				}
			}
		return messageBlobs;
	}

	private void releaseWakeLock(Intent intent) {
		logMessage("Releasing wakelock by calling completewakefulintent");
		SmsBroadcastReceiver.completeWakefulIntent(intent);
	}

	private static void logMessage(String message) {
		Utilities.log(5, "---> New SMS: " + message);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		logMessage("Starting (wakeful) service");

		context = ApplicationNekt.getAppContext();
		Bundle bundle = intent.getBundleExtra(context
				.getString(R.string.ROLO_NEW_SMS_BUNDLE));
		int subsId = intent.getIntExtra(context.getString(R.string.ROLO_NEW_SMS_SIM), -1);

		Map<String, PendingSms> messageBlobs = extractMessages(bundle, subsId);
		
		if (messageBlobs == null) {
			releaseWakeLock(intent);
			return;
		}

		logMessage("Messages fetched");

		// Write the message to the SMS table
		ContentResolver resolver = ApplicationNekt.getAppContext().getContentResolver();
		ContentValues values;
		Uri insertUri;
		// HashMap key order is unspecified, so when one broadcast carries several senders their
		// rows are inserted in no fixed order. A failed insert is only logged, and the loop
		// continues.
		for (String number : messageBlobs.keySet()) {
			values = buildContentValues(number, messageBlobs.get(number));
			insertUri = resolver.insert(Sms.CONTENT_URI, values);

			if (insertUri == null) {
				logMessage("?????? insert failed for: " + values.toString());
			} else {
				logMessage("Inserted new message, URI: " + insertUri.toString());
			}
		}

		logMessage("Setting up notification");

		// And then update our notification
		SmsNotifier.getInstance().updateNotification();

		SmsSender.getInstance().onNewMessage();

		Utilities.onSmsReceived();
		
		BlockedNumbers.getInstance().refresh();

		// Released last, so the wake lock is held until every insert and the follow-up calls above
		// have run.
		releaseWakeLock(intent);
	}
}
