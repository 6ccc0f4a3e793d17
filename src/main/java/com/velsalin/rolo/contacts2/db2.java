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

public class db2 {
	
	private static final Object lock = new Object();
	
	//singleton
	private static db2 instance = null;
	public static db2 getInstance() {
		if (instance == null)
			synchronized (db2.class) 
			{
				if (instance == null)
					instance = new db2();
			}
		return instance;
	}
	
	private void attachContact(IpMessage ipMsg) {
		ContactItem contact = ContactCache.getInstance().getContactByNumber(ipMsg.getText());
		if (contact != null) {
			ipMsg.setListener(contact);
		}
	}
	
	private void updateThreadSummary(String id, int count, String snippet, long time) {
		ContentValues cv = new ContentValues();
		cv.put("count", count);
		cv.put("snippet", snippet);
		cv.put("date", time);
		cv.put("update_time", System.currentTimeMillis());
		int count1 = LogsDBHelper.getInstance().updateThreadById(cv, id);
		Utilities.log(5, "###### IP Msg thread updated rows: " + count1 + "|count: " + count);
	}
	
	private void insertThread(IpMessage ipMsg, String threadId) {
		ContentValues cv = new ContentValues();
		cv.put("thread_id", threadId);
		cv.put("count", 0);
		cv.put("snippet", ipMsg.getAddress());
		cv.put("address", ipMsg.getText());
		cv.put("norm_address", Utilities.getNationalDigits(ipMsg.getText(), true));
		cv.put("date", ipMsg.getTimestamp());
		cv.put("update_time", System.currentTimeMillis());
		long id = LogsDBHelper.getInstance().insertRow("msg_threads", cv);
		Utilities.log(5, "###### IP Msg thread inserted: " + id);
	}
	
	public void insertIpMessage(IpMessage ipMsg, String threadId) {
		Utilities.isSmsPermitted();
		synchronized (lock) {
			IpMessageRecord record = getThreadByAddress(ipMsg.getText());
			int oldCount = 0;
			String finalThreadId;
			if (record != null) {
				oldCount = record.getState();
				finalThreadId = record.getMessageId();
			} else {
				Utilities.log(5, "IP Msg creating new thread.");
				Long threadID = SmsController.getInstance().createThreadId(new String[] { ipMsg.getText() });
				if (threadID > 0) {
					finalThreadId = threadID + "";
				} else {
					Utilities.log(5, "---> (insertNewIPMsg) PANIC: using old method, sms read permission not granted");
					finalThreadId = IdHelper.getInstance().hashId(AppPreferences.getString("userid") + threadId);
				}
				insertThread(ipMsg, finalThreadId);
			}
			ipMsg.setPayload(finalThreadId);
			ContentValues cv = new ContentValues();
			cv.put("data5", ipMsg.getMessageId());
			cv.put("data1", ipMsg.getPayload());
			cv.put("data7", ipMsg.getText());
			cv.put("data3", ipMsg.getAddress());
			cv.put("data4", ipMsg.getTimestamp());
			if (ipMsg.getStatus() == 50 && BlockManager.getInstance().checkIncomingCall(ipMsg.getText(), false, true)) {
				Utilities.log(5, Utilities.maskPhoneNumber(ipMsg.getText()) + "---> Number is blocked. So, IP message marked as read");
				cv.put("data2", 60);
				ipMsg.setStatus(60);
			} else {
				cv.put("data2", ipMsg.getStatus());
			}
			cv.put("data6", ipMsg.getRetryCount());
			cv.put("is_deleted", 1);
			cv.put("update_time", System.currentTimeMillis());
			cv.put("log_type", 444);

			long id = LogsDBHelper.getInstance().insertRow("phone_logs", cv);
			Utilities.log(5, "###### IP Msg inserted: " + id + " for " + Utilities.maskPhoneNumber(ipMsg.getText()));

			updateThreadSummary(finalThreadId, oldCount + 1, ipMsg.getAddress(), ipMsg.getTimestamp());
			LogsDBHelper.getInstance().insertVtMessage(ipMsg);
			if (ipMsg.getStatus() == 50) {
				markThreadUnread(finalThreadId);
			}
			BlockManager.getInstance().syncBlockLog();
		}
	}

	public int updateStatus(String id, int status) {
		ContentValues cv = new ContentValues();
		cv.put("data2", status);
		cv.put("update_time", System.currentTimeMillis());
		int count = LogsDBHelper.getInstance().updateLogsByData5(cv, id);
		Utilities.log(5, "###### IP Msg updated rows: " + count + "|status: " + status);
		return count;
	}
	
	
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

	public IpMessageRecord getThreadByAddress(String original) {
		if (Utilities.isEmpty(original)) {
			return null;
		}
		String normalized = Utilities.getNationalDigits(original, true);
		IpMessageRecord thread = null;
		Cursor cursor = LogsDBHelper.getInstance().queryThreadsByAddress(normalized);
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
	
	private void markThreadRead(String id) {
		ContentValues cv = new ContentValues();
		cv.put("data1", 0);
		cv.put("update_time", System.currentTimeMillis());
		int count = LogsDBHelper.getInstance().updateThreadById(cv, id);
		Utilities.log(5, "###### IP Msg thread marked as read: " + count);
	}

	private void markThreadUnread(String id) {
		ContentValues cv = new ContentValues();
		cv.put("data1", 1);
		cv.put("update_time", System.currentTimeMillis());
		int count = LogsDBHelper.getInstance().updateThreadById(cv, id);
		Utilities.log(5, "###### IP Msg thread marked as unread: " + count);
	}
	
	public int markReceivedAsRead(String threadId) {
		markThreadRead(threadId);
		ContentValues cv = new ContentValues();
		cv.put("data2", 60);
		cv.put("update_time", System.currentTimeMillis());
		int count = LogsDBHelper.getInstance().updateLogsByData1AndData2(cv, threadId);
		Utilities.log(5, "###### IP Msg markReceivedMessagesAsRead: " + count);
		return count;
	}
	
	public int deleteIpMessage(String msgId, String threadId) {
		synchronized (lock) {
			int count = LogsDBHelper.getInstance().deletePhoneLogs(msgId, threadId);
			LogsDBHelper.getInstance().deleteVtMessage(msgId, threadId);
			Utilities.log(5, "IP Msg deleted: " + count);
			IpMessageRecord record = getThread(threadId);
			if (record != null) {
				record.setState(record.getState() - count);
				if (record.getState() == 0) {
					Utilities.log(5, "IP Msg thread deleted: " + LogsDBHelper.getInstance().deleteThread(record.getMessageId()));
				} else {
					IpMessage latest = getLatestMessage(record.getMessageId());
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
	
	private MessageRecord readThreadRecord(Cursor cursor) {
		MessageRecord record = new MessageRecord();
		record.setPhoneNumber(cursor.getString(cursor.getColumnIndex("thread_id")));
		record.setNormalizedAddress(cursor.getString(cursor.getColumnIndex("address")));
		record.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		record.setAddress(cursor.getString(cursor.getColumnIndex("snippet")));
		record.setSortOrder(cursor.getInt(cursor.getColumnIndex("count")));
		record.setKind(444);
		record.setRead(cursor.getInt(cursor.getColumnIndex("data1")) == 1);
		return record;
	}
	
	private IpMessageRecord readThread(Cursor c) {
		IpMessageRecord record = new IpMessageRecord();
		record.setMessageId(c.getString(c.getColumnIndex("thread_id")));
		record.setRecipient(c.getString(c.getColumnIndex("snippet")));
		record.setLabel(c.getString(c.getColumnIndex("address")));
		record.setState(c.getInt(c.getColumnIndex("count")));
		return record;
	}
	
	private IpMessage getLatestMessage(String threadId) {
		Cursor cursor = LogsDBHelper.getInstance().queryLatestDeletedLog(threadId);
		IpMessage record = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				record = readIpMessage(cursor);
			}
			cursor.close();
		}
		return record;
	}
	
	public IpMessageRecord getThread(String id) {
		Cursor cursor = LogsDBHelper.getInstance().queryThreadById(id);
		IpMessageRecord thread = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				thread = readThread(cursor);
			}
			cursor.close();
		}
		return thread;
	}
	

	
	public ArrayList<MessageRecord> getMessagesSince(long timeLine) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
		Cursor cursor = LogsDBHelper.getInstance().queryThreadsByDate(timeLine);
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
	
	public ArrayList<MessageRecord> getMessagesAfter(long timeLine) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
		Cursor cursor = LogsDBHelper.getInstance().queryThreadsAfter(timeLine);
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
	
	public ArrayList<MessageRecord> getMessagesForFilter(RequestParams filterCtx, long timeLine) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
		boolean isThreadDetails = Utilities.isFeatureEnabled() ? filterCtx.getThreadId() != null : getThreadByAddress(filterCtx.getPhone()) != null;
		boolean usePlatformDb = Utilities.isSmsPermitted();
		if (isThreadDetails) {
			Cursor cursor = LogsDBHelper.getInstance().queryDeletedLogsPage(filterCtx.getThreadId(), filterCtx, timeLine);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MessageRecord record = readPhoneLog(cursor);
					if (BlockManager.getInstance().isBlockedSms(record, usePlatformDb)) {
						continue;
					}
					ContactItem source = filterCtx.getSource();
					if (source != null) {
						record.setContactKey(source.getKey());
						record.setContactTitle(source.getTitle());
						record.setThumbUrl(source.getThumbUrl());
						record.setContactCategory(source.getCategory());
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

	public ArrayList<MessageRecord> getMessagesForAddresses(Set<String> nums, SessionStats ctx) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>(0);
		boolean usePlatformDb = Utilities.isSmsPermitted();
		for (String num : nums) {
			if (Utilities.isEmpty(num)) {
				continue;
			}
			ArrayList <String> allNums = Utilities.getPhoneVariants(num, new String[0]);
			Cursor cursor = LogsDBHelper.getInstance().queryDeletedLogsBefore(buildLikeClause(allNums), ctx);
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
	
	public ArrayList<MessageRecord> getMessagesForAddressesSince(Set<String> nums, boolean isFuture, long timeLine) {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>(0);
		boolean usePlatformDb = Utilities.isSmsPermitted();
		for (String num : nums) {
			if (Utilities.isEmpty(num)) {
				continue;
			}
			ArrayList <String> allNums = Utilities.getPhoneVariants(num, new String[0]);
			Cursor cursor = LogsDBHelper.getInstance().queryDeletedLogs(buildLikeClause(allNums), timeLine, isFuture);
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
	
	private boolean isMigrationDone() {
		return AppPreferences.getBoolean("ip_msg_thread_id_migration_status", false);
	}

	private void markMigrationDone() {
		AppPreferences.putBoolean("ip_msg_thread_id_migration_status", true);
	}

	public void updateThreadId(String oldId, String newId) {
		Utilities.log(5, "---> (updateNewThreadId) updating: " + oldId + " with " + newId);
		ContentValues cv = new ContentValues();
		cv.put("thread_id", newId);
		if (LogsDBHelper.getInstance().updateThreadById(cv, oldId) > 0) {
			ContentValues cv1 = new ContentValues();
			cv1.put("data1", newId);
			if (LogsDBHelper.getInstance().updateLogsByData1(cv1, oldId) > 0) {
				Utilities.log(5, "---> (updatedNewThreadId) migrated threads and SMS table");
			} else {
				Utilities.log(5, "---> (updateNewThreadId) PANIC updated failed in phonelogs table");
			}
		} else {
			Utilities.log(5, "---> (updateNewThreadId) PANIC update failed for " + oldId);
		}
	}
	
	private ArrayList<MessageRecord> getMessagesToMigrate() {
		ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
		Cursor cursor = LogsDBHelper.getInstance().queryAllThreads();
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

	public void deleteThreads(ArrayList<String> threadIds) {
		if (threadIds != null) {
			for (String threadId : threadIds) {
				LogsDBHelper.getInstance().deleteConversation(threadId);
			}
		}
	}
	
	public IpMessage getMessage(String id) {
		Cursor cursor = LogsDBHelper.getInstance().queryDeletedLogsByData5(id);
		IpMessage record = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				record = readIpMessage(cursor);
			}
			cursor.close();
		}
		return record;
	}

	public ArrayList<IpMessage> getAllMessages() {
		ArrayList<IpMessage> ipLogsList = new ArrayList<IpMessage>();
		Cursor cursor = LogsDBHelper.getInstance().queryDeletedLogsType10();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ipLogsList.add(readIpMessage(cursor));
			}
			cursor.close();
		}
		return ipLogsList;
	}
	
	private ArrayList<IpMessage> getDownloadedMessages() {
		ArrayList<IpMessage> ipLogsList = new ArrayList<IpMessage>();
		Cursor cursor = LogsDBHelper.getInstance().queryDeletedIpLogs();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ipLogsList.add(readIpMessage(cursor));
			}
			cursor.close();
		}
		return ipLogsList;
	}
	
	public void bulkInsertDownloaded() {
		ArrayList<IpMessage> list = getDownloadedMessages();
		if ((list != null) && (list.size() > 0)) {
			LogsDBHelper.getInstance().insertVtMessages(list);
			Utilities.log(5, "### IP Msg VT bulk insert: " + list.size());
		}
		Utilities.log(5, "### IP Msg VT bulkInsertIntoIPMsgVTUsingDownloadedData");
	}

	public Cursor queryByThreadAndStatus(String threadId, int status) {
		return LogsDBHelper.getInstance().searchVtMessages(threadId, status);
	}
	
	public ArrayList<IpMessage> getMessagesWithContacts() {
		ArrayList<IpMessage> messages = new ArrayList<IpMessage>();
		Cursor cursor = LogsDBHelper.getInstance().queryDeletedLogsType50();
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

	public int deleteMessages(ArrayList<MessageRecord> messages) {
		int count = 0;
		for (MessageRecord msg : messages) {
			count += deleteIpMessage(msg.getTag(), msg.getPhoneNumber());
		}
		Utilities.log(5, "### deleteListOfIPMessages: " + count + "/" + messages.size());
		return count;
	}
	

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
		Cursor cursor = LogsDBHelper.getInstance().countDeletedLogsAfter(record, timeline);
		if (cursor != null && cursor.moveToFirst()) {
		    flag = cursor.getInt(0) > 0;
		}
		if (cursor != null) cursor.close();
		return flag;
	}

	public void touchUpdatedTime() {
		long timeline = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("update_time", timeline);
		int count = LogsDBHelper.getInstance().updateIpLogs(cv);
		Utilities.log(5, "###### IP Messages updatedTime changed: " + count);
		ContentValues cv1 = new ContentValues();
		cv1.put("update_time", timeline);
		int count2 = LogsDBHelper.getInstance().updateThreads(cv1);
		Utilities.log(5, "###### IP Message threads updatedTime changed: " + count2);
	}
}
