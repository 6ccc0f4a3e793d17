/*
 * Stores IP messages and their conversation threads in a local SQLite database, alongside request,
 * group, response and feedback tables. One singleton object is both the SQLiteOpenHelper that owns
 * a single open SQLiteDatabase handle, chosen by setMode, and a layer of message operations that
 * call back into that same singleton. Each message becomes a phone_logs row with log_type 444
 * whose dataN columns hold its fields. It is mirrored into the vt_msg FTS4 table for text search
 * and summed up in a msg_threads row holding count, snippet, date and an unread flag in data1.
 * Message inserts and deletes hold a shared static lock so a thread's count and its rows change
 * together, and most readers drop results that BlockManager reports as blocked.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.ipmsg.IpMessage;
import com.velsalin.rolo.ipmsg.IpMessageRecord;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.SessionStats;
import com.velsalin.rolo.request.RequestParams;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LogsDatabase extends SQLiteOpenHelper {
	
	/**
	 * Held by insertIpMessage and deleteIpMessage so that reading a thread's count and writing it
	 * back is never interleaved between two callers. It is a separate monitor from the
	 * LogsDatabase.class lock that getInstance uses.
	 */
	private static final Object lock = new Object();
	
	//singleton
	private static LogsDatabase instance = null;
	/**
	 * Builds the helper on the first call and returns the same object afterwards, so every caller
	 * shares the one db handle. Building it opens the database at once, which runs onCreate or
	 * onUpgrade on that first call.
	 */
	public static LogsDatabase getInstance() {
		if (instance == null)
			synchronized (LogsDatabase.class) 
			{
				if (instance == null)
					instance = new LogsDatabase();
			}
		return instance;
	}
	
	/**
	 * Looks up the contact by the message's getText value, the same peer number that
	 * insertIpMessage stores in data7 and uses to find threads, and sets it as the message's
	 * listener when one is found.
	 */
	private void attachContact(IpMessage ipMsg) {
		ContactItem contact = ContactCache.getInstance().getContactByNumber(ipMsg.getText());
		if (contact != null) {
			ipMsg.setListener(contact);
		}
	}
	
	/**
	 * Overwrites the thread's count, snippet and date rather than adjusting them, so callers pass
	 * the final count. For example, insertIpMessage passes oldCount + 1, and deleteIpMessage
	 * passes the already reduced count.
	 */
	private void updateThreadSummary(String id, int count, String snippet, long time) {
		ContentValues cv = new ContentValues();
		cv.put("count", count);
		cv.put("snippet", snippet);
		cv.put("date", time);
		cv.put("update_time", System.currentTimeMillis());
		int count1 = LogsDatabase.getInstance().updateThreadById(cv, id);
		Utilities.log(5, "###### IP Msg thread updated rows: " + count1 + "|count: " + count);
	}
	
	/**
	 * Creates the msg_threads row with count 0. insertIpMessage then raises it to 1 through
	 * updateThreadSummary, after the message row exists. norm_address holds the national digits of
	 * the peer number, which is the value getThreadByAddress looks up. The unread flag in data1 is
	 * not set here.
	 */
	private void insertThread(IpMessage ipMsg, String threadId) {
		ContentValues cv = new ContentValues();
		cv.put("thread_id", threadId);
		cv.put("count", 0);
		cv.put("snippet", ipMsg.getAddress());
		cv.put("address", ipMsg.getText());
		cv.put("norm_address", Utilities.getNationalDigits(ipMsg.getText(), true));
		cv.put("date", ipMsg.getTimestamp());
		cv.put("update_time", System.currentTimeMillis());
		long id = LogsDatabase.getInstance().insertRow("msg_threads", cv);
		Utilities.log(5, "###### IP Msg thread inserted: " + id);
	}
	
	/**
	 * Takes the lock, finds or creates the thread for the peer number in getText, and writes the
	 * message row. It then updates the thread summary, adds the search entry, marks the thread
	 * unread for status 50, and finally asks BlockManager to sync its block log. The threadId
	 * argument is used only to build a fallback id when the platform cannot supply one.
	 */
	public void insertIpMessage(IpMessage ipMsg, String threadId) {
		Utilities.isSmsPermitted();
		synchronized (lock) {
			IpMessageRecord record = getThreadByAddress(ipMsg.getText());
			int oldCount = 0;
			String finalThreadId;
			if (record != null) {
				// readThread stores the thread's count in state and its thread_id in messageId.
				oldCount = record.getState();
				finalThreadId = record.getMessageId();
			} else {
				Utilities.log(5, "IP Msg creating new thread.");
				// Asks the platform SMS layer for the thread id of this single recipient, so IP
				// threads share ids with platform threads.
				Long threadID = SmsController.getInstance().createThreadId(new String[] { ipMsg.getText() });
				// A result that is not positive means no platform id was obtained. The id is then
				// a hash of the stored user id followed by the caller's threadId.
				if (threadID > 0) {
					finalThreadId = threadID + "";
				} else {
					Utilities.log(5, "---> (insertNewIPMsg) PANIC: using old method, sms read permission not granted");
					finalThreadId = IdHelper.getInstance().hashId(AppPreferences.getString("userid") + threadId);
				}
				// The thread row is written before the message row, so the summary update further
				// down has a row to change.
				insertThread(ipMsg, finalThreadId);
			}
			// The thread id goes into the payload and then into data1, which every per-thread
			// query in this class matches on.
			ipMsg.setPayload(finalThreadId);
			ContentValues cv = new ContentValues();
			// Column layout: data5 is the message id, data1 the thread id, data7 the peer number,
			// data3 the getAddress text, data4 the timestamp, data2 the status and data6 the retry
			// count. readIpMessage reverses this mapping.
			cv.put("data5", ipMsg.getMessageId());
			cv.put("data1", ipMsg.getPayload());
			cv.put("data7", ipMsg.getText());
			cv.put("data3", ipMsg.getAddress());
			cv.put("data4", ipMsg.getTimestamp());
			// A message with status 50 from a number BlockManager blocks is stored with status 60
			// instead. The object is changed too, so the status-50 check further down does not
			// mark the thread unread.
			if (ipMsg.getStatus() == 50 && BlockManager.getInstance().checkIncomingCall(ipMsg.getText(), false, true)) {
				Utilities.log(5, Utilities.maskPhoneNumber(ipMsg.getText()) + "---> Number is blocked. So, IP message marked as read");
				cv.put("data2", 60);
				ipMsg.setStatus(60);
			} else {
				cv.put("data2", ipMsg.getStatus());
			}
			cv.put("data6", ipMsg.getRetryCount());
			// Every read query in this class filters on is_deleted = "1", so a row written without
			// this value would not be returned.
			cv.put("is_deleted", 1);
			cv.put("update_time", System.currentTimeMillis());
			cv.put("log_type", 444);

			long id = LogsDatabase.getInstance().insertRow("phone_logs", cv);
			Utilities.log(5, "###### IP Msg inserted: " + id + " for " + Utilities.maskPhoneNumber(ipMsg.getText()));

			// The thread takes this message's text and timestamp as its snippet and date even if
			// the thread already holds a newer message.
			updateThreadSummary(finalThreadId, oldCount + 1, ipMsg.getAddress(), ipMsg.getTimestamp());
			LogsDatabase.getInstance().insertVtMessage(ipMsg);
			if (ipMsg.getStatus() == 50) {
				markThreadUnread(finalThreadId);
			}
			BlockManager.getInstance().syncBlockLog();
		}
	}

	/**
	 * Sets the status of every IP log row whose data5 equals id. The argument is the message id,
	 * not the thread id. Returns the number of rows changed, 0 if none match.
	 */
	public int updateStatus(String id, int status) {
		ContentValues cv = new ContentValues();
		cv.put("data2", status);
		cv.put("update_time", System.currentTimeMillis());
		int count = LogsDatabase.getInstance().updateLogsByData5(cv, id);
		Utilities.log(5, "###### IP Msg updated rows: " + count + "|status: " + status);
		return count;
	}
	
	
	/**
	 * Reads a phone_logs row in the column layout that insertIpMessage writes. The cursor must
	 * expose those column names, because a missing name gives index -1 and the getter then fails.
	 */
	private IpMessage readIpMessage(Cursor c) {
		IpMessage record = new IpMessage();
		record.setPayload(c.getString(c.getColumnIndex("data1")));
		record.setText(c.getString(c.getColumnIndex("data7")));
		record.setMessageId(c.getString(c.getColumnIndex("data5")));
		record.setAddress(c.getString(c.getColumnIndex("data3")));
		record.setTimestamp(c.getLong(c.getColumnIndex("data4")));
		record.setStatus(c.getInt(c.getColumnIndex("data2")));
		record.setRetryCount(c.getInt(c.getColumnIndex("data6")));
		return record;
	}
	
	/**
	 * Joins one LIKE test on data7 per number variant with OR, for queries that place the result
	 * inside parentheses. A valid phone such as 123 becomes data7 like '%1%2%3', which matches any
	 * value holding those digits in that order and ending with the last one. Any other text is
	 * used as written, with single quotes doubled.
	 */
	private String buildLikeClause(ArrayList<String> nums) {
		StringBuilder sb = new StringBuilder();
		for (String item: nums) {
			if (sb.length() > 0) sb.append(" OR ");
			sb.append("data7").append(" like '");
			if (Utilities.isValidPhone(item)) {
				// match the digits in order, allowing anything between them
				for (int i=0; i< item.length(); i++) {
					sb.append("%").append(item.charAt(i));
				}
			} else {
				sb.append(item.replace("'", "''"));
			}
			sb.append("'");
		}
		return sb.toString();
	}
	
	/**
	 * Maps a phone_logs row onto MessageRecord as the setters stand: tag gets the message id,
	 * phoneNumber the thread id, normalizedAddress the peer number, and threadId the data2 status.
	 * deleteMessages relies on tag and phoneNumber being the message id and thread id.
	 */
	private MessageRecord readPhoneLog(Cursor c) {
		MessageRecord record = new MessageRecord();
		record.setTag(c.getString(c.getColumnIndex("data5")));
		record.setPhoneNumber(c.getString(c.getColumnIndex("data1")));
		record.setNormalizedAddress(c.getString(c.getColumnIndex("data7")));
		record.setDate(c.getLong(c.getColumnIndex("data4")));
		record.setThreadId(c.getInt(c.getColumnIndex("data2")));
		record.setType(c.getInt(c.getColumnIndex("data6")));
		record.setAddress(c.getString(c.getColumnIndex("data3")));
		record.setKind(444);
		return record;
	}

	/**
	 * The SQL lookup matches only the normalized national digits. Rows are then scanned in cursor
	 * order, skipping any whose stored address BlockManager blocks, and the first whose address
	 * isSameNumber accepts is returned. An empty input or no accepted row gives null.
	 */
	public IpMessageRecord getThreadByAddress(String original) {
		if (Utilities.isEmpty(original)) {
			return null;
		}
		String normalized = Utilities.getNationalDigits(original, true);
		IpMessageRecord thread = null;
		Cursor cursor = LogsDatabase.getInstance().queryThreadByAddress(normalized);
		Utilities.isSmsPermitted();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String address = cursor.getString(cursor.getColumnIndex("address"));
				if (!BlockManager.getInstance().checkIncomingCall(address, false, false) && Utilities.isSameNumber(address, original, new String []{})) {
					thread = readThread(cursor);
					break;
				}
			}
			cursor.close();
		}
		return thread;
	}
	
	/**
	 * Clears the unread flag. readThreadRecord treats any data1 value other than 1 as read.
	 */
	private void markThreadRead(String id) {
		ContentValues cv = new ContentValues();
		cv.put("data1", 0);
		cv.put("update_time", System.currentTimeMillis());
		int count = LogsDatabase.getInstance().updateThreadById(cv, id);
		Utilities.log(5, "###### IP Msg thread marked as read: " + count);
	}

	/**
	 * Sets data1 to 1, the only value readThreadRecord reports as unread.
	 */
	private void markThreadUnread(String id) {
		ContentValues cv = new ContentValues();
		cv.put("data1", 1);
		cv.put("update_time", System.currentTimeMillis());
		int count = LogsDatabase.getInstance().updateThreadById(cv, id);
		Utilities.log(5, "###### IP Msg thread marked as unread: " + count);
	}
	
	/**
	 * Clears the thread's unread flag first, even if no message changes, then moves every message
	 * in the thread from status 50 to 60. Returns how many messages changed.
	 */
	public int markReceivedAsRead(String threadId) {
		markThreadRead(threadId);
		ContentValues cv = new ContentValues();
		cv.put("data2", 60);
		cv.put("update_time", System.currentTimeMillis());
		int count = LogsDatabase.getInstance().updateLogsByData1AndData2(cv, threadId);
		Utilities.log(5, "###### IP Msg markReceivedMessagesAsRead: " + count);
		return count;
	}
	
	/**
	 * Under the lock, removes the log rows matching both ids and the search entry, then lowers the
	 * thread count by the number of rows removed. For example, a count of 3 with one row removed
	 * becomes 2, and the snippet and date are refreshed from the newest remaining message. If the
	 * count reaches exactly 0, the thread row is deleted instead. Listeners get the ip_msg_deleted
	 * broadcast only when at least one row was removed.
	 */
	public int deleteIpMessage(String msgId, String threadId) {
		synchronized (lock) {
			int count = LogsDatabase.getInstance().deletePhoneLogs(msgId, threadId);
			LogsDatabase.getInstance().deleteVtMessage(msgId, threadId);
			Utilities.log(5, "IP Msg deleted: " + count);
			IpMessageRecord record = getThread(threadId);
			if (record != null) {
				record.setState(record.getState() - count);
				if (record.getState() == 0) {
					Utilities.log(5, "IP Msg thread deleted: " + LogsDatabase.getInstance().deleteThread(record.getMessageId()));
				} else {
					IpMessage latest = getLatestMessage(record.getMessageId());
					// With no message left to read, the summary keeps its old snippet and date and
					// its count is not written back.
					if (latest != null) {
						updateThreadSummary(record.getMessageId(), record.getState(), latest.getAddress(), latest.getTimestamp());
					}
				}
			}
			if (count > 0) {
				Intent intent = new Intent("ip_msg_deleted");
				intent.putExtra("intent_ip_msg_id", msgId);
				LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).sendBroadcast(intent);
			}
			return count;
		}
	}
	
	/**
	 * Maps a msg_threads row for list display: phoneNumber gets thread_id, normalizedAddress the
	 * peer address, address the snippet, and sortOrder the message count.
	 */
	private MessageRecord readThreadRecord(Cursor cursor) {
		MessageRecord record = new MessageRecord();
		record.setPhoneNumber(cursor.getString(cursor.getColumnIndex("thread_id")));
		record.setNormalizedAddress(cursor.getString(cursor.getColumnIndex("address")));
		record.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		record.setAddress(cursor.getString(cursor.getColumnIndex("snippet")));
		record.setSortOrder(cursor.getInt(cursor.getColumnIndex("count")));
		record.setKind(444);
		record.setRead(cursor.getInt(cursor.getColumnIndex("data1")) != 1);
		return record;
	}
	
	/**
	 * Fills an IpMessageRecord with thread fields: messageId is thread_id, recipient the snippet,
	 * label the address and state the count. insertIpMessage and deleteIpMessage read the count
	 * back from state.
	 */
	private IpMessageRecord readThread(Cursor c) {
		IpMessageRecord record = new IpMessageRecord();
		record.setMessageId(c.getString(c.getColumnIndex("thread_id")));
		record.setRecipient(c.getString(c.getColumnIndex("snippet")));
		record.setLabel(c.getString(c.getColumnIndex("address")));
		record.setState(c.getInt(c.getColumnIndex("count")));
		return record;
	}
	
	/**
	 * Returns the thread's newest message by data4, or null when it has none.
	 */
	private IpMessage getLatestMessage(String threadId) {
		Cursor cursor = LogsDatabase.getInstance().queryLatestDeletedLog(threadId);
		IpMessage record = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				record = readIpMessage(cursor);
			}
			cursor.close();
		}
		return record;
	}
	
	/**
	 * Returns the first msg_threads row with this thread_id, or null.
	 */
	public IpMessageRecord getThread(String id) {
		Cursor cursor = LogsDatabase.getInstance().queryThreadById(id);
		IpMessageRecord thread = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				thread = readThread(cursor);
			}
			cursor.close();
		}
		return thread;
	}
	

	
	/**
	 * Returns one page of thread summaries, newest first. The date decides the direction in
	 * queryThreadsByDate: a positive value pages to older threads, and 0 returns threads with any
	 * positive date. Blocked threads are dropped, so a page can be shorter than the page size.
	 */
	public ArrayList<MessageRecord> getMessagesSince(long timeLine) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
		Cursor cursor = LogsDatabase.getInstance().queryThreadsByDate(timeLine);
		boolean usePlatformDb = Utilities.isSmsPermitted();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MessageRecord record = readThreadRecord(cursor);
				if (!BlockManager.getInstance().isBlockedSms(record, usePlatformDb)) {
					messages.add(record);
				}
			}
			cursor.close();
		}
		return messages;
	}
	
	/**
	 * Like getMessagesSince, but returns every thread newer than timeLine with no page limit.
	 */
	public ArrayList<MessageRecord> getMessagesAfter(long timeLine) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
		Cursor cursor = LogsDatabase.getInstance().queryThreadsAfter(timeLine);
		boolean usePlatformDb = Utilities.isSmsPermitted();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MessageRecord record = readThreadRecord(cursor);
				if (!BlockManager.getInstance().isBlockedSms(record, usePlatformDb)) {
					messages.add(record);
				}
			}
			cursor.close();
		}
		return messages;
	}
	
	/**
	 * Picks the thread in one of two ways. When isFeatureEnabled is true, the filter's thread id
	 * is used as given. Otherwise the thread is found from the filter's phone and its id is used.
	 * With no thread, the result is empty. Otherwise the method reads one page of that thread's
	 * messages, dated from timeLine up to the filter's last timestamp, and copies the source
	 * contact's display fields onto each record.
	 */
	public ArrayList<MessageRecord> getMessagesForFilter(RequestParams filterCtx, long timeLine) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
		IpMessageRecord addressThread = Utilities.isFeatureEnabled() ? null : getThreadByAddress(filterCtx.getPhone());
		boolean isThreadDetails = Utilities.isFeatureEnabled() ? filterCtx.getThreadId() != null : addressThread != null;
		String detailsThreadId = addressThread != null ? addressThread.getMessageId() : filterCtx.getThreadId();
		boolean usePlatformDb = Utilities.isSmsPermitted();
		if (isThreadDetails) {
			Cursor cursor = LogsDatabase.getInstance().queryDeletedLogsPage(detailsThreadId, filterCtx, timeLine);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MessageRecord record = readPhoneLog(cursor);
					if (BlockManager.getInstance().isBlockedSms(record, usePlatformDb)) {
						continue;
					}
					ContactItem source = filterCtx.getSource();
					if (source != null) {
						record.setKey(source.getKey());
						record.setTitle(source.getTitle());
						record.setThumbUrl(source.getThumbUrl());
						record.setCategory(source.getCategory());
						record.setPhotoUrl(source.getPhotoUrl());
						record.setSelected(source.isSelected());
					}
					messages.add(record);
				}
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * Runs one query per non-empty number, each covering that number's variants and capped at 15
	 * rows relative to the session start time. Results are appended in number order and not merged
	 * or re-sorted, so a message matching two numbers is added twice.
	 */
	public ArrayList<MessageRecord> getMessagesForAddresses(Set<String> nums, SessionStats ctx) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>(0);
		boolean usePlatformDb = Utilities.isSmsPermitted();
		for (String num : nums) {
			if (Utilities.isEmpty(num)) {
				continue;
			}
			ArrayList <String> allNums = Utilities.getPhoneVariants(num, new String[0]);
			Cursor cursor = LogsDatabase.getInstance().queryDeletedLogsBefore(buildLikeClause(allNums), ctx);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MessageRecord record = readPhoneLog(cursor);
					if (!BlockManager.getInstance().isBlockedSms(record, usePlatformDb)) {
						messages.add(readPhoneLog(cursor));
					}
				}
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * Same per-number scheme as getMessagesForAddresses, but returns messages newer than timeLine.
	 * When isFuture is true, each number's query is capped at 10 rows.
	 */
	public ArrayList<MessageRecord> getMessagesForAddressesSince(Set<String> nums, boolean isFuture, long timeLine) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>(0);
		boolean usePlatformDb = Utilities.isSmsPermitted();
		for (String num : nums) {
			if (Utilities.isEmpty(num)) {
				continue;
			}
			ArrayList <String> allNums = Utilities.getPhoneVariants(num, new String[0]);
			Cursor cursor = LogsDatabase.getInstance().queryDeletedLogs(buildLikeClause(allNums), timeLine, isFuture);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MessageRecord record = readPhoneLog(cursor);
					if (!BlockManager.getInstance().isBlockedSms(record, usePlatformDb)) {
						messages.add(record);
					}
				}
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * The flag lives in app preferences, so it survives database upgrades and stays set once
	 * markMigrationDone has run.
	 */
	private boolean isMigrationDone() {
		return AppPreferences.getBoolean("ip_msg_thread_id_migration_status", false);
	}

	private void markMigrationDone() {
		AppPreferences.putBoolean("ip_msg_thread_id_migration_status", true);
	}

	/**
	 * Renames a thread in msg_threads, then repoints its IP log rows from oldId to newId. The
	 * second step runs only if the first changed at least one row, and both outcomes are only
	 * logged.
	 */
	public void updateThreadId(String oldId, String newId) {
		Utilities.log(5, "---> (updateNewThreadId) updating: " + oldId + " with " + newId);
		ContentValues cv = new ContentValues();
		cv.put("thread_id", newId);
		if (LogsDatabase.getInstance().updateThreadById(cv, oldId) > 0) {
			ContentValues cv1 = new ContentValues();
			cv1.put("data1", newId);
			if (LogsDatabase.getInstance().updateLogsByData1(cv1, oldId) > 0) {
				Utilities.log(5, "---> (updatedNewThreadId) migrated threads and SMS table");
			} else {
				Utilities.log(5, "---> (updateNewThreadId) PANIC updated failed in phonelogs table");
			}
		} else {
			Utilities.log(5, "---> (updateNewThreadId) PANIC update failed for " + oldId);
		}
	}
	
	/**
	 * Collects every thread except those BlockManager blocks. Blocked threads are therefore not
	 * given new ids by migrateThreadIds.
	 */
	private ArrayList<MessageRecord> getMessagesToMigrate() {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
		Cursor cursor = LogsDatabase.getInstance().queryAllThreads();
		boolean usePlatformDb = Utilities.isSmsPermitted();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MessageRecord record = readThreadRecord(cursor);
				if (!BlockManager.getInstance().isBlockedSms(record, usePlatformDb)) {
					messages.add(record);
				}
			}
			cursor.close();
		}
		return messages;
	}

	/**
	 * Gives each stored thread the platform thread id for its address. It runs only when SMS read
	 * permission is granted, the feature is enabled, the migration is not yet done and the network
	 * is not blocked. The done flag is set after the loop whatever the per-thread outcomes, so the
	 * migration is not attempted again.
	 */
	public void migrateThreadIds() {
		if (!PermissionHelper.hasReadSmsPermission()) {
			Utilities.log(5, "---> (migrateThreadIds) Abort migrate: sms read permission not granted");
			return;
		}
		if (!Utilities.isFeatureEnabled()) {
			return;
		}
		if (isMigrationDone() || BackupController.getInstance().isNetworkBlocked()) {
			return;
		}
		SmsController sms = SmsController.getInstance();
		ArrayList<MessageRecord> messages = getMessagesToMigrate();
		ArrayList<String> oldIds = new ArrayList<String>();
		for (MessageRecord record : messages) {
			Long threadID = sms.createThreadId(new String[] { record.getNormalizedAddress() });
			String newId = threadID + "";
			String oldId = record.getPhoneNumber();

			updateThreadId(oldId, newId);
			oldIds.add(oldId);
		}
		Utilities.log(5, "---> (migrateThreadIds) old IDs: " + Arrays.toString(oldIds.toArray()));
		markMigrationDone();
	}

	/**
	 * A null list does nothing. Each id has its thread row, log rows and search entries removed
	 * through deleteConversation.
	 */
	public void deleteThreads(ArrayList<String> threadIds) {
		if (threadIds != null) {
			for (String threadId : threadIds) {
				LogsDatabase.getInstance().deleteConversation(threadId);
			}
		}
	}
	
	/**
	 * Returns the first IP message whose data5 equals id, or null.
	 */
	public IpMessage getMessage(String id) {
		Cursor cursor = LogsDatabase.getInstance().queryDeletedLogsByData5(id);
		IpMessage record = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				record = readIpMessage(cursor);
			}
			cursor.close();
		}
		return record;
	}

	/**
	 * Returns every IP message whose status column is "10", in no stated order.
	 */
	public ArrayList<IpMessage> getAllMessages() {
		ArrayList<IpMessage> ipLogsList = new ArrayList<IpMessage>();
		Cursor cursor = LogsDatabase.getInstance().queryDeletedLogsType10();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ipLogsList.add(readIpMessage(cursor));
			}
			cursor.close();
		}
		return ipLogsList;
	}
	
	/**
	 * Returns every stored IP message, used as the source for rebuilding search entries.
	 */
	private ArrayList<IpMessage> getDownloadedMessages() {
		ArrayList<IpMessage> ipLogsList = new ArrayList<IpMessage>();
		Cursor cursor = LogsDatabase.getInstance().queryDeletedIpLogs();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ipLogsList.add(readIpMessage(cursor));
			}
			cursor.close();
		}
		return ipLogsList;
	}
	
	/**
	 * Writes a search entry for every stored IP message in one transaction. Entries already in
	 * vt_msg are not removed first.
	 */
	public void bulkInsertDownloaded() {
		ArrayList<IpMessage> list = getDownloadedMessages();
		if ((list != null) && (list.size() > 0)) {
			LogsDatabase.getInstance().insertVtMessages(list);
			Utilities.log(5, "### IP Msg VT bulk insert: " + list.size());
		}
		Utilities.log(5, "### IP Msg VT bulkInsertIntoIPMsgVTUsingDownloadedData");
	}

	/**
	 * The threadId argument is passed to searchVtMessages as the search text, and status as its
	 * type.
	 */
	public Cursor queryByThreadAndStatus(String threadId, int status) {
		return LogsDatabase.getInstance().searchVtMessages(threadId, status);
	}
	
	/**
	 * Returns messages with status 50, newest first, each with its contact attached when the peer
	 * number matches one.
	 */
	public ArrayList<IpMessage> getMessagesWithContacts() {
		ArrayList<IpMessage> messages = new ArrayList<IpMessage>();
		Cursor cursor = LogsDatabase.getInstance().queryDeletedLogsType50();
		if (cursor!= null) {
			while (cursor.moveToNext()) {
				IpMessage iMsg = readIpMessage(cursor);
				attachContact(iMsg);
				messages.add(iMsg);
			}
			cursor.close();
		}
		return messages;
	}

	/**
	 * Deletes each record through deleteIpMessage using its tag as message id and phoneNumber as
	 * thread id, and returns the total rows removed. Each call takes the lock separately, so the
	 * batch as a whole is not atomic.
	 */
	public int deleteMessages(ArrayList<MessageRecord> messages) {
		int count = 0;
		for (MessageRecord msg : messages) {
			count += deleteIpMessage(msg.getTag(), msg.getPhoneNumber());
		}
		Utilities.log(5, "### deleteListOfIPMessages: " + count + "/" + messages.size());
		return count;
	}
	

	/**
	 * Finds the thread the same way getMessagesForFilter does, by id when isFeatureEnabled is true
	 * and by phone otherwise. Returns true only if it holds a message dated after timeline. An
	 * unresolved thread returns false without querying.
	 */
	public boolean hasMessagesInThread(String threadId, String phone, Long timeline) {
		IpMessageRecord record;
		if (Utilities.isFeatureEnabled()) {
			record = getThread(threadId);
		} else {
			record = getThreadByAddress(phone);
		}
		if (record == null) {
			return false;
		}
		boolean flag = false;
		Cursor cursor = LogsDatabase.getInstance().countDeletedLogsAfter(record, timeline);
		if (cursor != null && cursor.moveToFirst()) {
		    flag = cursor.getInt(0) > 0;
		}
		if (cursor != null) cursor.close();
		return flag;
	}

	/**
	 * Stamps all IP log rows and all thread rows with one shared current time, so any later query
	 * for update_time greater than an earlier cutoff returns all of them.
	 */
	public void touchUpdatedTime() {
		long timeline = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("update_time", timeline);
		int count = LogsDatabase.getInstance().updateIpLogs(cv);
		Utilities.log(5, "###### IP Messages updatedTime changed: " + count);
		ContentValues cv1 = new ContentValues();
		cv1.put("update_time", timeline);
		int count2 = LogsDatabase.getInstance().updateThreads(cv1);
		Utilities.log(5, "###### IP Message threads updatedTime changed: " + count2);
	}
    /**
     * Starts as WRITE, so the constructor opens a writable handle. reopenReadable is the only
     * place that changes it.
     */
    private AccessMode mode = AccessMode.WRITE;
    /**
     * The single handle used by every query and update in this class. setMode replaces it.
     */
    private SQLiteDatabase db;

    private LogsDatabase() {
        // Database file name and schema version 22. A lower stored version makes the open below
        // run onUpgrade.
        super(ApplicationNekt.getAppContext(), "nektappLogsDB", null, 22);
        setMode(mode);
    }

    /**
     * phone_logs keeps generic dataN columns whose meaning depends on log_type. For IP messages
     * the layout is the one insertIpMessage writes. The other tables are then created by their own
     * helpers.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS phone_logs(" +
                "call_logid INTEGER PRIMARY KEY AUTOINCREMENT," +
                " rawid TEXT," +
                " log_type INTEGER," +
                " data1 TEXT," +
                " data2 TEXT," +
                " data3 TEXT," +
                " data4 TEXT," +
                " data5 TEXT," +
                " data6 TEXT," +
                " data7 TEXT," +
                " data8 BLOB," +
                " blob_text TEXT," +
                " update_time LONG, " +
                "installid TEXT, " +
                "is_deleted INTEGER" +
                ")";

        db.execSQL(sql);
        createMsgThreadsTable(db);
        createVirtualTable("vt_msg", db);
        createInteractionTables(db);
    }

    /**
     * Only adds tables: msg_threads for versions before 14 and vt_msg before 15. The interaction
     * tables are ensured on every upgrade through IF NOT EXISTS. Nothing is dropped, so existing
     * rows are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 14) {
            createMsgThreadsTable(db);
        }
        if (oldVersion < 15) {
            createVirtualTable("vt_msg", db);
        }
        createInteractionTables(db);
    }

    /**
     * An FTS4 table, so msg_body can be searched with MATCH. A failure to create it is logged and
     * swallowed, and the open continues without it.
     */
    private void createVirtualTable(String name, SQLiteDatabase db) {
        String cmd = "CREATE VIRTUAL TABLE IF NOT EXISTS " + name + " USING fts4 " +
                "(msg_id, msg_thread_id, msg_address, msg_body, msg_date)";
        try {
            db.execSQL(cmd);
        } catch (SQLException e) {
            Utilities.log(Log.WARN, "---> PANIC unable to create virtual table " + name);
            return;
        }
        Utilities.log(Log.WARN, "---> IP MSG VT: " + name + " created or already exists");
    }

    /**
     * Column mapping as it stands: msg_thread_id takes the payload, msg_address takes getAddress,
     * and msg_body takes getText.
     */
    private ContentValues toContentValues(IpMessage message) {
        ContentValues cv = new ContentValues();
        cv.put("msg_id", message.getMessageId());
        cv.put("msg_thread_id", message.getPayload());
        cv.put("msg_address", message.getAddress());
        cv.put("msg_body", message.getText());
        cv.put("msg_date", Long.valueOf(message.getTimestamp()));
        return cv;
    }

    /**
     * thread_id has no key or unique constraint, so updates and deletes by thread_id act on every
     * row that carries it.
     */
    public void createMsgThreadsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS msg_threads(" +
                "thread_id TEXT," +
                " count INTEGER," +
                " snippet TEXT," +
                " address TEXT," +
                " norm_address TEXT," +
                " date LONG," +
                " data1 TEXT," +
                " data2 TEXT," +
                " data3 TEXT," +
                " data4 TEXT," +
                " data5 TEXT," +
                " update_time LONG, " +
                "blob_text TEXT" +
                ")");
    }

    /**
     * The first argument is compared with data5, the message id, and the second with data1, the
     * thread id, in the order deleteIpMessage passes them.
     */
    public int deletePhoneLogs(String phoneNumber, String category) {
        return db.delete("phone_logs", "data5 = ? " + " AND log_type = ? AND data1 = ? ",
                new String[]{phoneNumber, String.valueOf(444), category});
    }

    /**
     * Inserts all values in one transaction. Null entries are skipped and left out of the returned
     * count, while failed inserts are logged but still counted. For example, five values with one
     * null return 4. An empty array returns 0 without opening a transaction.
     */
    public int insertPhoneLogs(ContentValues[] values) {
        int count = 0;
        if (values.length == 0) return 0;
        long l;
        beginBatch();
        for (ContentValues value : values) {
            if (value == null) {
                count++;
                continue;
            }
            l = db.insert("phone_logs", null, value);
            if (l <= 0) {
                Utilities.log(Log.WARN, "Failed to insert on phoneLogs table = " + l);
            }
        }
        count = values.length - count;
        endBatch();
        return count;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert reports an error.
     */
    public long insertRow(String tableName, ContentValues values) {
        return db.insert(tableName, null, values);
    }

    public Cursor queryThreadsByDate(long date) {

        // A positive date returns threads older than it, and anything else returns threads newer
        // than it, newest first. For example, date 0 gives the first page of all threads, and the
        // page size comes from Utilities for that date.
        String cmd = "SELECT * FROM msg_threads WHERE date" +
                ((date > 0) ? " < " : " > ") + date + " ORDER BY date DESC " +
                "LIMIT " + Utilities.getMmsSmsPageSize(date);
        return db.rawQuery(cmd, null);
    }

    public Cursor countDeletedLogsAfter(IpMessageRecord ipRecord, Long time) {
        // Returns a one-row cursor whose column 0 is the count. The caller reads it and closes the
        // cursor.
        String sql = "SELECT COUNT(*) FROM phone_logs WHERE " +
                "log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data1 = ?" +
                " AND data4 > " + time;

        return db.rawQuery(sql, new String[]{ipRecord.getMessageId()});

    }

    public Cursor queryThreadByAddress(String normAddress) {
        // Exact match on normalized digits only. getThreadByAddress does the finer number
        // comparison.
        String cmd = "SELECT * FROM msg_threads WHERE norm_address = ?";
        return db.rawQuery(cmd, new String[]{normAddress});
    }

    public int updateThreads(ContentValues cv) {
        // A null where clause updates every thread row.
        int rows =  db.update("msg_threads", cv, null, null);
        return rows;
    }

    /**
     * Despite the parameter name, the value is compared with thread_id.
     */
    public int updateThreadById(ContentValues values, String address) {
        return db.update("msg_threads",  values, "thread_id = ? ",
                new String[] { address }
        );
    }

    public int deleteThread(String address) {
        return db.delete("msg_threads", "thread_id = ? ",
                new String[] { address }
        );
    }

    /**
     * Type 10 selects two log types, 654 and 554, and any other value selects that log_type alone.
     * When isEmpty2 is false for query, rows must also contain it in data1. For example, "55" with
     * type 10 adds data1 like '%55%' before the type test. Results are sorted by data3,
     * descending.
     */
    public Cursor queryLogsByType(String query, int type) {

        String cmd = "SELECT * FROM phone_logs WHERE ";
        String[] args = null;

        if (!Utilities.isEmpty2(query)) {
            cmd = "SELECT * FROM phone_logs WHERE data1 like ? AND ";
            args = new String[]{"%" + query + "%"};
        }
        if (type == 10) {
            cmd = cmd + "(log_type = 654";
            cmd += " OR log_type = 554)";
        } else {
            cmd += "log_type = " + type;
        }
        cmd += " ORDER BY data3 DESC";
        return db.rawQuery(cmd, args);
    }


    /**
     * Changes only IP rows in the given thread, data1, whose status is 50. markReceivedAsRead uses
     * this to move status 50 to 60.
     */
    public int updateLogsByData1AndData2(ContentValues values, String phoneNumber) {
        return db.update("phone_logs", values, "data1 = ? " +
                        " AND log_type = ? AND data2 = ? ",
                new String[]{phoneNumber, String.valueOf(444),
                        String.valueOf(50)}
        );
    }

    /**
     * For phone_logs, rows of types 654 and 554 are excluded. Any other table returns all rows
     * updated after updateTime.
     */
    public Cursor queryLogsSince(String tableName, long updateTime) {
        String sql;
        if ("phone_logs".equalsIgnoreCase(tableName)) {
            sql = "SELECT * FROM " + tableName + " WHERE update_time > " + updateTime +
                    " AND log_type != 654 AND log_type != 554";
        } else {
            sql = "SELECT * FROM " + tableName + " WHERE update_time > " + updateTime;
        }

        return db.rawQuery(sql, null);
    }

    public Cursor queryDeletedLogs(String address, long updateTime,
                                   boolean msgApp) {

        // address is a SQL fragment from buildLikeClause. The parentheses keep its ORs from
        // overriding the AND conditions around it.
        String sql = "SELECT * FROM phone_logs WHERE data4 > " + updateTime +
                " AND is_deleted = \"1\" AND log_type = \"444\"" +
                " AND (" + address + ") ORDER BY data4 DESC";

        return db.rawQuery((msgApp ? sql + " LIMIT 10" : sql), null);


    }

        /**
         * Applies cv to every IP log row, whatever its thread or status.
         */
        public int updateIpLogs(ContentValues cv) {
            return db.update("phone_logs", cv, "log_type = ? ",
                    new String[]{String.valueOf(444)}
            );
        }

        /**
         * category is compared with data5, the message id.
         */
        public int updateLogsByData5(ContentValues cv, String category) {
           return db.update("phone_logs", cv, "data5 = ? "
                        + " AND log_type = ? ",
                   new String[]{category,
                           String.valueOf(444)}
                );
        }

        /**
         * Used to repoint a thread's messages: address is the old thread id matched in data1.
         */
        public int updateLogsByData1(ContentValues values, String address) {
            return db.update("phone_logs", values, "data1 = ? AND log_type = ? ",
                    new String[]{address, "444"}
            );
        }

        /**
         * Opens a transaction that must be closed by endBatch. Because write-ahead logging is
         * enabled in setMode, readers on other connections can continue while it is open.
         */
        public void beginBatch() {
            db.beginTransactionNonExclusive();
        }

        /**
         * Always marks the transaction successful before ending it, so every write made since
         * beginBatch is committed, including when some inserts inside it failed.
         */
        public void endBatch() {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        public Cursor queryDeletedLogsPage(String address,
                                       RequestParams requestParams, long threadDate) {

        // Returns one page of a thread's messages with threadDate <= data4 < getLast, newest
        // first. For example, last 1000, threadDate 0 and page size 20 return up to 20 rows dated
        // 0 through 999.
        String cmd = "SELECT * FROM phone_logs WHERE data4 < " + requestParams.getLast() +
                " AND data4 >= " + threadDate +
                " AND is_deleted = \"1\" AND log_type = \"444\"" +
                " AND data1 = ?" +
                " ORDER BY data4 DESC LIMIT " + requestParams.getPageSize();

        return db.rawQuery(cmd, new String[]{address});

    }

    public Cursor queryDeletedLogsBefore(String address, SessionStats numbersStats) {
        // A positive start time pages to messages older than it, and 0 or less returns messages
        // newer than it. Each call returns at most 15 rows.
        String str = (numbersStats.getStartTime() > 0) ? " < " : " > ";
        String cmd = "SELECT * FROM phone_logs WHERE data4" + str +
                numbersStats.getStartTime() +
                " AND is_deleted = \"1\" AND log_type = \"444\"" +
                " AND (" + address + ") ORDER BY data4 DESC LIMIT 15";
        return db.rawQuery(cmd, null);
    }

    public Cursor queryDeletedLogsByData5(String category) {

        String sql = "SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data5 = ?";
        // Looks up IP messages by message id in data5.
        return db.rawQuery(sql, new String[]{category});
    }

    public Cursor queryLatestDeletedLog(String number) {

        // The single newest message of a thread by data4, so the cursor holds at most one row.
        String cmd = "SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data1 = ? ORDER BY data4 DESC LIMIT 1";
        return db.rawQuery(cmd, new String[]{number});
    }

    public Cursor queryResponses(String queryId) {

        // Returns null, without querying, when isEmpty2 is true for the id, so callers must check
        // for null. Otherwise it returns the request's responses, oldest first.
        if (Utilities.isEmpty2(queryId)) {
            return null;
        }
        String selection = " WHERE qid = ?";
        String cmd = "SELECT * FROM resps" + selection + " ORDER BY update_time ASC ";
        return db.rawQuery(cmd, new String[]{queryId});
    }

    public Cursor queryTableSince(String tableName, Long updateTime) {
        // A null updateTime returns the whole table.
        return db.rawQuery("SELECT * FROM " + tableName
                + ((updateTime != null) ? " WHERE update_time > " + updateTime : ""), null);
    }

    /**
     * One transaction for the whole list. A row that fails is logged and skipped, and the rest are
     * still committed by endBatch.
     */
    public void insertVtMessages(ArrayList<IpMessage> messages) {
        beginBatch();
        for (IpMessage message : messages) {
            ContentValues cv = toContentValues(message);
            try {
                db.insert("vt_msg", null, cv);
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(Log.WARN, "---> VT: IP Msg bulk insert failed  : " + e.getMessage());
            }
        }
        endBatch();
    }

    /**
     * A failed insert is only logged, so insertIpMessage goes on to update the thread and block
     * log even without a search entry.
     */
    public void insertVtMessage(IpMessage message) {
        ContentValues cv = toContentValues(message);
        try {
            long l = db.insert("vt_msg", null, cv);
            Utilities.log(Log.WARN, "### VT IP Msg entry: " + l);
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "---> VT: IP Msg insert failed  : " + e.getMessage());
        }
    }

    /**
     * Removes the thread row, its IP log rows and its search entries with three separate
     * statements, not inside a transaction. Each count is logged.
     */
    public void deleteConversation(String number) {

            int i1 = db.delete("msg_threads", "thread_id = ? ",
                    new String[]{number});
            int i2 = db.delete("phone_logs", "data1 = ? " +
                            " AND log_type = ? ",
                    new String[]{number, String.valueOf(444)}
            );

            int i3 = db.delete("vt_msg", "msg_thread_id = ? ",
                    new String[]{number});;
            Utilities.log(Log.WARN, number + " is deleted from IP Msg conversations :" + i1 + "|logs: " + i2 + "|vt: " + i3);
    }

    /**
     * Removes only the search entry matching both the message id and the thread id.
     */
    public void deleteVtMessage(String msgId, String threadId) {

        int i1 = db.delete("vt_msg", "msg_id = ? "
                        + " AND msg_thread_id = ? ",
                new String[]{msgId, threadId}
        );
        Utilities.log(Log.WARN, "### VT IP Msg deleted rows: " + i1);
    }

    /**
     * IP messages whose status column is "50", newest first. getMessagesWithContacts reads these.
     */
    public Cursor queryDeletedLogsType50() {
        String sql = "SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data2 = \"50\" ORDER BY data4 DESC";
        return db.rawQuery(sql, null);
    }

    /**
     * IP messages whose status column is "10", in no stated order.
     */
    public Cursor queryDeletedLogsType10() {
        String sql = "SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data2 = \"10\"";
        return db.rawQuery(sql, null);
    }

    public Cursor queryType333Logs() {
        return db.rawQuery("SELECT * FROM phone_logs WHERE log_type = 333", null);
    }

    public Cursor queryType222Logs() {
        return db.rawQuery("SELECT * FROM phone_logs WHERE log_type = 222", null);
    }

    /**
     * Every stored IP message, with no order or limit.
     */
    public Cursor queryDeletedIpLogs() {
        return db.rawQuery("SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\"", null);
    }

    public Cursor queryAllThreads() {
        return db.rawQuery("SELECT * FROM msg_threads", null);
    }

    /**
     * Reads the single aggregate row with getLong. Returns -1 if the query throws, and 0 if the
     * cursor has no rows.
     */
    public long queryMaxUpdateTime(int logType) {
        Cursor c;
        String sql = "SELECT MAX(update_time) " +
                " FROM phone_logs WHERE log_type = "  + logType;
        long l = 0;
        try {
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() != 0) {
                c.moveToNext();
                l = c.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        if (c != null && !c.isClosed())
            c.close();
        return l;

    }
    public Cursor queryThreadById(String threadId) {

        String cmd = "SELECT * FROM msg_threads WHERE thread_id = ?";
        return db.rawQuery(cmd, new String[]{threadId});
    }

    /**
     * All IP log rows dated after time, oldest first, with no limit.
     */
    public Cursor queryLogsAfter(long time) {
        String sql = "SELECT * FROM phone_logs WHERE data4 > " + time + " AND log_type = " +
                444 + " ORDER BY data4 ASC";
        return db.rawQuery(sql, null);
    }

    public Cursor queryAllReqs() {
        return db.rawQuery("SELECT * FROM reqs", null);
    }

    /**
     * Acts only when the handle is closed. It then switches the mode to READ and reopens. While
     * the handle is open it does nothing, and the mode stays as it was.
     */
    public void reopenReadable() {

        if (db.isOpen()) return;

        mode = AccessMode.READ;
        setMode(mode);
    }

    public Cursor queryThreadsAfter(long time) {
        // Unlike queryThreadsByDate, there is no page limit and the direction is always newer than
        // time.
        String cmd = "SELECT * FROM msg_threads WHERE date"
                + " > " + time + " ORDER BY date DESC ";

        return db.rawQuery(cmd, null);
    }

    /**
     * Both branches enable write-ahead logging on the new handle. getReadableDatabase gives a
     * writable handle unless the database can only be opened read-only.
     */
    public void setMode(AccessMode mode) {
        switch (mode) {
            case READ:
                db = getReadableDatabase();
                db.enableWriteAheadLogging();
                break;
            case WRITE:
                db = getWritableDatabase();
                db.enableWriteAheadLogging();
                break;
            default:
                break;
        }
    }

    /**
     * Inserts each row with CONFLICT_FAIL, and on a constraint error updates the row whose
     * selection column equals this row's value for it. For example, with selection "qid" and an
     * existing qid "q1", the row updates WHERE qid = 'q1'. Other errors are logged and that row is
     * skipped. All rows share one transaction.
     */
    public void upsertRows(String tableName, ArrayList<ContentValues> rows, String selection) {
        instance.beginBatch();
        for (ContentValues row : rows) {
            try {
                db.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_FAIL);
            } catch (SQLiteConstraintException e) {
                db.update(tableName, row, selection + " = ?",
                        new String[] {row.getAsString(selection)});
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(5, "Exception in "
                        + tableName + " : " + e.getMessage());
            }
        }
        instance.endBatch();
    }

    public Cursor searchVtMessages(String query, int type) {

        // Sanitized before being placed in the MATCH expression, which is built as text rather
        // than bound.
        query = Utilities.sanitizeAlphanumeric(query);

        // Multi-word queries are matched as terms near each other
        String selection = null;
        if (type == 10) {
            // For type 10 the text becomes one quoted prefix term. For example, "red car" becomes
            // "red NEAR car*" and "red" becomes "red*". offsets() in the select list returns where
            // each match falls in the row.
            selection = "\"" + ((query.split(" ").length > 1) ? query.replaceAll(" ", " NEAR ") : query) + "*\"";
        }

        String cmd = "SELECT " +
                " offsets(vt_msg)," +
                " msg_id" +
                " , msg_thread_id" +
                " , msg_address" +
                " , msg_body" +
                " , msg_date" +
                " FROM vt_msg" +
                " WHERE msg_body MATCH " + selection;


        return db.rawQuery(cmd, null);
    }

    /**
     * Runs the DELETE through rawQuery, so it takes effect only when the cursor is stepped.
     * Returns -1 if anything throws, and otherwise the value getCount reports for that cursor.
     */
    public int deleteLogsByType(int type) {
        int count = -1;
        String cmd = "DELETE FROM phone_logs WHERE log_type = " + "\"" + type + "\"";
        try {
            // The statement runs when the cursor is first stepped by getCount()
            Cursor cursor = db.rawQuery(cmd, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.moveToNext();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  count;
    }

    /**
     * Creates reqs, groups, resps and feedback in that order inside one try block, each with IF
     * NOT EXISTS. A failure on one skips the tables after it, and the success line is logged only
     * when all four statements ran.
     */
    public void createInteractionTables(SQLiteDatabase db) {

        boolean status = false;
        try {
            String cmd;

            Utilities.logLine("createConnInteractionTables: creating reqs");
            cmd = "CREATE TABLE IF NOT EXISTS reqs(qid TEXT PRIMARY KEY, q_text TEXT," +
                    "creator_uid TEXT, gid TEXT, attachment TEXT ," +
                    "attach_type INTEGER, status INTEGER DEFAULT 1, " +
                    "is_deleted INTEGER DEFAULT 1, priority INTEGER DEFAULT 3, " +
                    "creation_time LONG, update_time LONG, mod_summary " +
                    "INTEGER DEFAULT 1, latest_resp_id TEXT, " +
                    "latest_resp_uid TEXT, latest_resp_uuid TEXT," +
                    " latest_resp_time LONG, latest_resp_snippet TEXT," +
                    " count INTEGER, linked_qid TEXT, " +
                    "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT," +
                    " blob_text BLOB )";
            db.execSQL(cmd);

            Utilities.logLine("createConnInteractionTables: creating groups");
            cmd = "CREATE TABLE IF NOT EXISTS groups(gid TEXT PRIMARY KEY, name TEXT, " +
                    "creator_uid TEXT, members TEXT, creation_time LONG, " +
                    "update_time LONG, mod_summary INTEGER DEFAULT 1, is_deleted INTEGER DEFAULT 1, " +
                    "gtype INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT," +
                    " data5 TEXT, blob_text BLOB )";
            db.execSQL(cmd);

            Utilities.logLine("createConnInteractionTables: creating resps");
            cmd = "CREATE TABLE IF NOT EXISTS resps(resp_id TEXT PRIMARY KEY, qid TEXT, " +
                    "creator_uid TEXT, resp_name TEXT, reply_all INTEGER, gid TEXT, send_to TEXT, " +
                    "resp_text TEXT, attachment TEXT,attach_type INTEGER, sent LONG, " +
                    "update_time LONG, mod_summary INTEGER DEFAULT 1, up_votes INTEGER, " +
                    "down_votes INTEGER, thanks INTEGER, is_deleted INTEGER DEFAULT 1, " +
                    "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, blob_text BLOB )";
            db.execSQL(cmd);

            Utilities.logLine("createConnInteractionTables: creating feedback");
            cmd = "CREATE TABLE IF NOT EXISTS feedback(id TEXT PRIMARY KEY, creator_uid TEXT, " +
                    "recipient TEXT, qid TEXT, resp_id TEXT, vote INTEGER, thanks INTEGER, " +
                    "update_time LONG, mod_summary INTEGER DEFAULT 1, data1 TEXT, " +
                    "data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, blob_text BLOB )";
            db.execSQL(cmd);
            status = true;

        } catch (Exception e) {
            Utilities.logPanic("createInteractionTables exception: " + e.toString());
        }
        if (status) Utilities.logSuccess("createInteractionTables: tables created.");
    }

    public long insertReq(ContentValues cv) {
        try {
            // CONFLICT_REPLACE replaces an existing row with the same qid by the new values, so
            // columns absent from cv take their defaults. Returns -1 if the insert throws.
            return db.insertWithOnConflict("reqs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public long insertResp(ContentValues cv) {
        try {
            // Same replace behaviour keyed on resp_id. Returns -1 if the insert throws.
            return db.insertWithOnConflict("resps", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public long insertGroup(ContentValues cv) {
        try {
            // Same replace behaviour keyed on gid. Returns -1 if the insert throws.
            return db.insertWithOnConflict("groups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Utilities.logPanic("LogsDBHelper.insertGrp exception: ");
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Updates only the request with this qid and returns the rows changed, 0 when none match.
     */
    public int updateReq(String qid, ContentValues cv) {

        String selection = "qid = ?";
        String[] selectionArgs = {qid};

        return db.update("reqs", cv, selection, selectionArgs);
    }

    public int deleteResp(String respId) {
        // Returns the number of responses removed, 0 when resp_id does not exist.
        return db.delete("resps", "resp_id = ?", new String[]{respId});
    }

    public void closeDatabase() {

        // Closes the shared handle that every other method uses. reopenReadable can reopen it, in
        // read mode.
        db.close();
    }

}
