/*
 * Keeps reminder rows in step with the UI and the system alarm clock: public methods validate
 * input, pack it into ContentValues or a ConversationInfo, and hand it to a BackgroundTask by an
 * integer type code. When the shared ValueCallback has been created by startSync or setCallback,
 * it is passed to each task and routes results to onResult, which runs side effects per code and
 * then forwards the result to the single registered callback. Alarms are keyed by row id so that
 * scheduleAlarm and cancelAlarm address the same PendingIntent. Attachment JSON helpers also feed
 * a lock-guarded list of pending attachment ids.
 */
package com.velsalin.rolo.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.background.ReminderReceiver;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactMeta;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.support.ResultListener;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderManager {

    /**
     * Guards every read and write of listeners, including iteration in notifyListeners.
     */
    private static final Object listenerLock = new Object();
    /**
     * Guards pendingAttachments; callers of the attachment methods may run on different threads.
     */
    private static final Object attachmentLock = new Object();

    /**
     * Created lazily by getInstance, so all callers share the callback, listener and mode flags
     * below.
     */
    private static ReminderManager instance = null;

    private HashSet<ResultListener> listeners = new HashSet<ResultListener>();
    private ArrayList<String> pendingAttachments = new ArrayList<String>();

    /**
     * Only one receiver at a time; setCallback replaces any earlier one.
     */
    private ResultCallback callback = null;
    /**
     * Stays null until ensureListener runs; it is the object handed to every BackgroundTask this
     * class starts.
     */
    private ValueCallback listener = null;

    private boolean suppressCallback = false;
    /**
     * Set by updateReminder so that the next result reaching onResult is swallowed instead of
     * forwarded.
     */
    private boolean silentMode = false;
    /**
     * When true, the next forwarded result reports pendingAction instead of the task's own code;
     * it is cleared after one use.
     */
    private boolean actionOverridden = false;
    private int pendingAction;

    public static ReminderManager getInstance() {
	   if (instance == null) {
	    instance = new ReminderManager();
	   }

	   return instance;
    }

    /**
     * Runs per-code side effects first, then applies the one-shot flags, then forwards to
     * callback; code 101 returns before the forwarding step, so the callback never sees it.
     */
    private void onResult(Object data, int action) {
	   switch (action) {
	    case 101:
        ArrayList<ConversationInfo> items = (ArrayList<ConversationInfo>) data;
        // Type 101 comes from startSync; the list of ConversationInfo is used to re-register an
        // alarm for each row.
        rescheduleAll(items);
		  return;

	    case 88:
		   if (data != null) {
			  // task data: [row id, contact meta]
			  ArrayList result = (ArrayList) data;
			  long id = (Long) result.get(0);
			  ContactMeta contactData = (ContactMeta) result.get(1);

			  // Rank 103 is what addReminder sets on the meta for reminder type 103, so only those
			  // shared reminders reach this check.
			  if ((contactData != null && contactData.getRank() == 103)) {
				   if ((contactData.isBlocked()) && (contactData.isStarred())) {
					  Utilities.startReminderNotify();
				   } else {
					  Utilities.log(Log.WARN, "Reminder either checked only for me or your friend doesn't have Reminder feature");
				   }
			  }

			  // Runs for every non-null type 88 result, whatever the meta check decided.
			  Utilities.startChromeSync();
		   }

		   break;
	    case 89:
	    case 100:
		   Utilities.startChromeSync();

		   break;
	    default:

	   }

	   // Both flags are cleared together, so a single swallowed result consumes either mode; e.g.
	   // updateReminder(5, values, true) hides only the next result to arrive.
	   if (suppressCallback || silentMode) {
		  suppressCallback = false;
		  silentMode = false;

		  return;
	   }

	   // Example: updateReminderStatus with action 102 runs task 92, but the callback is told 91.
	   int act = action;

	   if (actionOverridden) {
		  act = pendingAction;
		  actionOverridden = false;
	   }

	   if (callback != null) {
		  callback.onResult(data, act);
	   }
    }

    /**
     * Argument order is swapped when passed on: data2 goes before data in the BackgroundTask
     * constructor.
     */
    private void runTask(Object data, Object data2, int type) {
	   Context ctx = ApplicationNekt.getAppContext();
	   BackgroundTask logTask = new BackgroundTask(ctx, listener, data2, data, type);

	   logTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Bundles the ContentValues and the ContactMeta into one two-element list so the type 88 task
     * carries both.
     */
    private void runReminderTask(Object data, Object data2, ContactMeta contactData) {
	   ArrayList<Object> taskData = new ArrayList<Object>(2);
	   taskData.add(0, data2);
	   taskData.add(1, contactData);

	   Context ctx = ApplicationNekt.getAppContext();
	   BackgroundTask logTask = new BackgroundTask(ctx, listener, taskData, data, 88);

	   logTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void rescheduleAll(ArrayList<ConversationInfo> items) {
	   if (items != null) {
		  for (ConversationInfo item : items) {
			 if (item != null) {
				// createReminder stores the row id in createdAt and the alarm time in lastSent, so
				// these getters read those back.
				scheduleAlarm(item.getCreatedAt(), item.getLastSent());
			 }
		  }
	   }
    }

    /**
     * The listener must exist before the task starts, otherwise the type 101 result has no route
     * back to onResult.
     */
    public void startSync() {
	   ensureListener();
	   createReminder(null, 1, 101);
    }

    public boolean requestSync() {
	   runTask(null, null, 103);
	   return true;
    }

    /**
     * Builds an Intent and request code matching scheduleAlarm's; the rowId extra plays no part in
     * PendingIntent matching, the receiver class and request code do.
     */
    public void cancelAlarm(long rowId) {
	   Context ctx = ApplicationNekt.getAppContext();
	   Intent i = new Intent(ctx, ReminderReceiver.class);
	   i.putExtra("rowId", rowId);

	   // The long row id is narrowed to int to serve as the request code.
	   PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) rowId, i, PendingIntent.FLAG_UPDATE_CURRENT);
	   pendingIntent.cancel();

	   AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	   mgr.cancel(pendingIntent);
    }

    /**
     * The request code is the row id, so scheduling the same row again replaces its earlier alarm
     * instead of adding a second one.
     */
    public void scheduleAlarm(long rowId, long time) {
	   Calendar targetCal = Calendar.getInstance();
	   targetCal.setTimeInMillis(time);

	   Context ctx = ApplicationNekt.getAppContext();
	   Intent i = new Intent(ctx, ReminderReceiver.class);
	   i.putExtra("rowId", rowId);

	   PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) rowId, i, PendingIntent.FLAG_UPDATE_CURRENT);

	   AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

	   // From API 23 setExactAndAllowWhileIdle is used so the alarm still fires at the exact time
	   // in Doze; older versions use plain set.
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		   mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	   } else {
		   mgr.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	   }

    }

    /**
     * Callbacks run while the lock is held, so a listener that blocks delays addListener and
     * removeListener on other threads.
     */
    public void notifyListeners(long rowId, String data, int action) {
	   synchronized (listenerLock) {
		  for (ResultListener listener : listeners) {
			 listener.onResult(rowId, data, action);
		  }
	   }
    }

    public void setCallback(ResultCallback callback) {
	   this.callback = callback;
	   // ensure listener
	   ensureListener();
    }

    public void addListener(ResultListener listener) {
	   synchronized (listenerLock) {
		  // The set ignores a listener that is already registered, so adding twice still gives one
		  // notification per event.
		  listeners.add(listener);
	   }
    }

    public void removeListener(ResultListener listener) {
	   synchronized (listenerLock) {
		  listeners.remove(listener);
	   }
    }

    /**
     * Concatenates install id, the given user id, the current user id and the current time in that
     * order, then hashes the result; e.g. install "I", user "U", current "C" at time T hashes
     * "IUCT". The timestamp makes repeated calls differ.
     */
    public static String generateId(String userId) {
	   String currentUserId = Utilities.getUserId();
	   String inId = AppPreferences.getString2("installid");

	   if (currentUserId != null) {
		  if (userId != null) {
			 inId = inId + userId + currentUserId;
		  } else {
			 inId = inId + currentUserId;
		  }
	   } else if (userId != null) {
		  inId = inId + userId;
	   }

	   if (inId != null) {
		  inId = inId + System.currentTimeMillis();
	   } else {
		  inId = Long.toString(System.currentTimeMillis());
	   }

	   return com.velsalin.rolo.contacts2.IdHelper.getInstance().hashId(inId);
    }

    /**
     * Marks the reminder named by data12 with data11 = 3; a missing data12 key throws
     * JSONException, which is only logged, so nothing is written.
     */
    public void acknowledgeReminder(JSONObject object) {
	   if ((object == null) || (object.length() == 0)) {
		  Utilities.log(Log.WARN, "Invalid json received from Fcm : REMINDER ACKNOWLEDGMENT");

		  return;
	   }

	   ContentValues reminder = new ContentValues();
	   long updateTime = System.currentTimeMillis();

	   reminder.put("update_time", updateTime);

	   reminder.put("data11", 3);

	   try {

		  String deliveryId = object.getString("data12");

		  if (deliveryId != null) {
			 reminder.put("data12", deliveryId);
		  }

		  // Matches on the identifier in data12; a return of 0 means no row was touched.
		  long rowId = com.velsalin.rolo.contacts2.ReminderManager.getInstance().insertOrUpdateByIdentifier(reminder);

		  if (rowId != 0) {
			 Utilities.log(Log.WARN, "Delivery status : Acknowledgment Received successfully; Updated for reminder id :" + rowId);
		  } else {
			 Utilities.log(Log.WARN, "Delivery status : Acknowledgment Received successfully; but couldn't update the corresponding reminder..!!");
		  }
	   } catch (JSONException e) {
		  Utilities.log(Log.WARN, "Acknowledge reminder to other :" + e.getLocalizedMessage());
	   }
    }

    /**
     * Each getString/getInt/getLong below throws when its key is missing, so one absent field
     * aborts the whole import in the catch block with no row written.
     */
    public void setReminderFromFcm(JSONObject object) {

	   if ((object == null) || (object.length() == 0)) {
		  Utilities.log(Log.WARN, "Invalid json received from Fcm : SET REMINDER");
		  return;
	   }

	   ContentValues reminder = new ContentValues();
	   long updateTime = System.currentTimeMillis();

	   reminder.put("update_time", updateTime);

	   reminder.put("data9", 2);
	   reminder.put("status", 1);
	   reminder.put("data11", 4);

	   try {

		  String deliveryId = object.getString("sender_phone_number");

		  if (!Utilities.isEmpty2(deliveryId)) {

			 // A known number links the row to the contact key; otherwise the raw number is kept
			 // in data4.
			 ContactItem item = ContactCache.getInstance().getContactByNumber(deliveryId);

			 if (item != null) {
				reminder.put("ctcid", item.getKey());
			 } else {
				Utilities.log(Log.WARN, "While setting reminder from FCM : their phone no not in your contact !!!!");
				reminder.put("data4", deliveryId);
			 }
		  }

		  int data_type = object.getInt("data_type");

		  if (data_type != 0) {
			 reminder.put("data_type", data_type);
		  }

		  String name = object.getString("data1");

		  if (name != null) {
			 reminder.put("data1", name);
		  }

		  long log_id = object.getLong("data2");

		  if (log_id != 0) {
			 reminder.put("data2", log_id);
		  }

		  long reminder_time = object.getLong("data3");

		  if (reminder_time != 0) {
			 reminder.put("data3", reminder_time);
		  }

		  String installId = object.getString("data10");

		  if (installId != null) {
			 reminder.put("data10", installId);
		  }

		  String identifier = object.getString("data12");
		  reminder.put("data12", identifier);

		  int reminderFlag = object.getInt("data13");

		  // the clients flag is opposite here..
		  {
			 // Example: a sender flag of 1 is stored as 2, and 2 as 1.
			 reminderFlag = flipStatus(reminderFlag);

		  }

		  reminder.put("data13", reminderFlag);

		  long rowId = 0;
		  // Status 0 archives and -1 deletes by identifier; rowId then stays 0, so no notification
		  // is started for those.
		  if (object.has("status") && ((object.getInt("status") == 0) || (object.getInt("status") == -1))) {
			 if (object.getInt("status") == 0) {
				com.velsalin.rolo.contacts2.ReminderManager.getInstance().archiveByIdentifier(identifier);
			 } else if (object.getInt("status") == -1) {
				com.velsalin.rolo.contacts2.ReminderManager.getInstance().deleteByIdentifier(identifier);
			 }
		  } else {

			 rowId = com.velsalin.rolo.contacts2.ReminderManager.getInstance().insertOrUpdateByIdentifier(reminder);

		  }

		  if (rowId != 0) {
			 Utilities.log(Log.WARN, "REminder added/updated successfully :" + rowId);
			 Utilities.startReminderNotify();
		  }

	   } catch (JSONException e) {
		  Utilities.log(Log.WARN, "Set reminder to other :" + e.getLocalizedMessage());
	   }
    }

    /**
     * Swaps 1 and 2; any other value, including 3 and 0, maps to 3.
     */
    public int flipStatus(int reminderFlag) {
	   if (reminderFlag == 1) {
		  return 2;
	   } else if (reminderFlag == 2) {
		  return 1;
	   } else {
		  return 3;
	   }
    }

    public void markNotesHintShown() {
	   ArrayList<ConversationInfo> summaries = com.velsalin.rolo.contacts2.ReminderManager.getInstance().getAllSummaries();

	   // The flag is only set once at least one summary exists; an empty or null list leaves it
	   // unchanged.
	   if (summaries != null && summaries.size() > 0) {
		  // set the flag
		  AppPreferences.putBoolean("notes_attachment_hint_shown", true);
	   }
    }

    public void runBackgroundJob() {
	   RoloWorkScheduler.scheduleNotesThumbnail();
    }

    public ArrayList<ConversationInfo> createReminder(String action, int action_type, int type) {
	   return createReminder(action, action_type, type, 0, 0);
    }

    /**
     * The returned list is always empty; results reach callers only through onResult and the
     * callback.
     */
    public ArrayList<ConversationInfo> createReminder(String action, int action_type, int type, long recordId, long scheduleTime) {
	   ArrayList<ConversationInfo> items = new ArrayList<ConversationInfo>();

	   ConversationInfo item = new ConversationInfo();
	   item.setKind(action_type);

	   if (!Utilities.isEmpty2(action)) {
		  item.setSummary(action);
	   }

	   // The task type is also stored in the item's count field.
	   item.setCount(type);

	   item.setCreatedAt(recordId);
	   item.setLastSent(scheduleTime);

	   runTask(null, item, type);

	   return items;
    }

    public boolean updateReminder(long rowId, ContentValues values, boolean keeping_silent_from_caller) {

	   // Rejects only when both are missing; rowId 0 with values, or values null with a row id,
	   // still starts the task.
	   if (rowId == 0 && values == null) {
		  return false;
	   }

	   // Must be set before runTask so the flag is in place when this task's result arrives.
	   silentMode = keeping_silent_from_caller;

	   runTask(rowId, values, 100);

	   return true;
    }

    // updates contact info as well as meta data info
    public boolean updateReminderContact(long rowId, String number, long reminderTime) {

	   if (rowId == 0) {
		  return false;
	   }

	   ContentValues values = new ContentValues();

	   // data7 records whether a number was supplied: 1 with data6 set, 0 otherwise.
	   if (!Utilities.isEmpty2(number)) {
		  values.put("data6", number);
		  values.put("data7", 1);

	   } else {
		  values.put("data7", 0);
	   }

	   // A reminderTime of 0 leaves the stored time unchanged.
	   if (reminderTime != 0) {
		  values.put("data3", reminderTime);
	   }

	   runTask(rowId, values, 145);

	   return true;
    }

    public boolean updateReminderNote(ConversationInfo item, String note, long updateTime) {

	   if (item.getCreatedAt() == 0) {
		  return false;
	   }

	   ContentValues data = new ContentValues();

	   data.put("update_time", System.currentTimeMillis());
	   data.put("data7", 0);

	   data.put("data1", note);

	   // The item's kind is written as the data13 flag.
	   data.put("data13", item.getKind());

	   if (item.getUnreadCount() != 0) {
		  data.put("data9", item.getUnreadCount());
	   }

	   if (updateTime != 0) {
		  data.put("data3", updateTime);
	   }

	   data.put("status", 1);

	   runTask(item.getCreatedAt(), data, 89);

	   return true;
    }

    public boolean updateReminderStatus(ConversationInfo item, int action, long re_reminder_time) {
	   if (item == null || item.getCreatedAt() == 0) {
		  return false;
	   }

	   // A re-reminder completes the row through task 92 while the callback is told 91, the same
	   // code the other branch uses; re_reminder_time itself is not stored.
	   if (action == 102 && re_reminder_time != 0) {
		  actionOverridden = true;
		  pendingAction = 91;
		  return completeReminder(item.getCreatedAt());
	   }

	   runTask(item, null, 91);

	   return true;
    }

    public boolean addReminder(String action, String userId, int reminderType, long reminderTime, ContactMeta contactMeta, IpMessage... attachments) {
	   return addReminder(action, userId, reminderType, reminderTime, null, contactMeta, attachments);
    }

    /**
     * Needs a non-empty action or note and a non-zero type; type 103 also needs contactMeta, whose
     * checkboxes are combined into data13.
     */
    public boolean addReminder(String action, String phone, int reminderType, long reminderTime, String personalNote, ContactMeta contactMeta, IpMessage... attachments) {

	   if (Utilities.isEmpty2(action) && Utilities.isEmpty2(personalNote)) {
		  return false;
	   }

	   if (reminderType == 0) {
		  return false;
	   }

	   if ((reminderType == 103) && (contactMeta == null)) {
		  Utilities.log(Log.WARN, "not implemented... Reminder data null");
		  return false;
	   }

	   ContentValues data = new ContentValues();

	   data.put("data3", reminderTime);
	   data.put("data_type", reminderType);

	   if (reminderType == 103) {

		  data.put("data12", attachmentsToJson(contactMeta.getAttachments()));
		  data.put("data9", 1);

		  if (contactMeta.isStarred()) {
			 data.put("data11", 1);
		  }

		  data.put("data10", Utilities.getUserId());

		  // Example: visible true and starred false gives 1; both false gives 0 and the reminder
		  // is refused.
		  int flag = combineFlags(contactMeta.isVisible(), contactMeta.isStarred());

		  if (data.getAsInteger("data_type") == 103) {
			 if (flag == 0) {
				Utilities.log(Log.WARN, "Both Unchecked in reminder. ");
				return false;
			 } else {
				data.put("data13", flag);
			 }
		  }
	   }

	   // The action string is stored as the contact id.
	   data.put("ctcid", action);
	   data.put("data1", phone);
	   data.put("data2", System.currentTimeMillis());
	   data.put("update_time", System.currentTimeMillis());
	   data.put("status", 1);
	   data.put("data4", personalNote);

	   // data5 also receives the action, but only while the stored setup level is below 104.
	   if (AppPreferences.getSystemSetup() < 104) {
		  data.put("data5", action);
	   }

	   if (reminderType == 103) {
		  contactMeta.setTitle(phone);
		  contactMeta.setRank(reminderType);
		  contactMeta.setLastSeen(reminderTime);
		  contactMeta.setOrganization(personalNote);
		  // Reuses the data2 creation time so the meta and the row share one timestamp.
		  contactMeta.setLastContacted((Long) data.get("data2"));

		  JSONObject portableData = new JSONObject();

		  try {
			 portableData.put("installid", AppPreferences.getString2("installid"));
			 data.put("blob_text", portableData.toString());
		  } catch (JSONException e) {
			 e.printStackTrace();
		  }
	   }

	   if (attachments != null && attachments.length > 0) {
		  ArrayList<IpMessage> msgs = new ArrayList<IpMessage>();
		  msgs.addAll(Arrays.asList(attachments));

		  // Overwrites data10, so for type 103 the user id set earlier is replaced by the
		  // attachment JSON.
		  data.put("data10", getInstance().attachmentsToJson(msgs));
		  data.put("data11", 1);
	   }

	   runReminderTask(null, data, contactMeta);

	   return true;
    }

    public boolean cancelReminder(long rowId) {
	   if (rowId == 0) {
		  return false;
	   }

	   // The draft is cleared straight away, not after the background task has finished.
	   runTask(rowId, null, 144);

	   // clear draft for this reminder
	   NoteDraftManager.getInstance().clearDraft(rowId);

	   return true;
    }

    public boolean completeReminder(long rowid) {
	   if (rowid == 0) {
		  return false;
	   }

	   runTask(rowid, null, 92);

	   return true;
    }

    public boolean deleteReminder(ConversationInfo info) {
	   if (info == null || info.getCreatedAt() == 0) {
		  return false;
	   }

	   runTask(info, null, 90);

	   // clear draft for this reminder
	   NoteDraftManager.getInstance().clearDraft(info.getCreatedAt());

	   return true;
    }

    /**
     * Creates the adapter once; later calls keep the existing instance.
     */
    private void ensureListener() {
	   if (listener == null) {
		  listener = new ValueCallback() {
			 @Override
			 public void onResult(Object data, int msg) {
				ReminderManager.this.onResult(data, msg);
			 }
		  };
	   }
    }

    /**
     * Maps each message to one object: text as cloud, msg id as local, uuid as name, timestamp as
     * len, type as retry, status as status. Returns null for a null or empty list or on any
     * exception.
     */
    public String attachmentsToJson(ArrayList<IpMessage> msgs) {
	   try {
		  if (msgs != null && msgs.size() > 0) {
			 JSONArray array = new JSONArray();

			 for (IpMessage msg : msgs) {
				JSONObject obj = new JSONObject();
				obj.put("cloud", msg.getText());
				obj.put("local", msg.getMsgId());
				obj.put("name", msg.getUuid());
				obj.put("len", msg.getTimestamp());
				obj.put("retry", msg.getType());
				obj.put("status", msg.getStatus());

				array.put(obj);
			 }

			 return array.toString();
		  }
	   } catch (Exception e) {
		  Utilities.log(Log.WARN, "Exception while forming json attachment string: " + e.getMessage());
	   }

	   return null;
    }

    /**
     * Reverses attachmentsToJson; missing keys become "" or 0 through the opt getters. On a parse
     * error the messages read so far are returned, and an empty string gives an empty list.
     */
    public ArrayList<IpMessage> parseAttachments(String json) {
	   ArrayList<IpMessage> msgs = new ArrayList<IpMessage>();

	   try {
		  if (!Utilities.isEmpty2(json)) {
			 JSONArray jsonArray = new JSONArray(json);

			 for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				IpMessage msg = new IpMessage();
				msg.setText(jsonObject.optString("cloud"));
				msg.setMsgId(jsonObject.optString("local"));
				msg.setUuid(jsonObject.optString("name"));
				msg.setTimestamp(jsonObject.optLong("len"));
				msg.setType(jsonObject.optInt("retry"));
				msg.setStatus(jsonObject.optInt("status"));

				msgs.add(msg);
			 }
		  }
	   } catch (Exception e) {
		  Utilities.log(Log.WARN, "Exception while parsing attachment data: " + json);
	   }

	   return msgs;
    }

    /**
     * Example: both true gives 3, only me 1, only friend 2, neither 0.
     */
    public int combineFlags(boolean meChecked, boolean friendChecked) {
	   if (meChecked) {
		  if (friendChecked) {
			 return 3;
		  } else {
			 return 1;
		  }
	   } else {
		  if (friendChecked) {
			 return 2;
		  }
	   }

	   return 0;
    }

    public void scheduleBackgroundWork() {
	   Context ctx = ApplicationNekt.getAppContext();
	   // Without a connection the internet receiver is enabled instead of scheduling work.
	   if (Utilities.isNetworkConnected(ctx)) {
		  RoloWorkScheduler.scheduleNotesAttachment();
	   } else {
		  Utilities.enableInternetReceiver();
	   }
    }

    public boolean hasPendingAttachment(String msgId) {
	   synchronized (attachmentLock) {
		  return pendingAttachments.contains(msgId);
	   }
    }

    public void removePendingAttachment(String msgId) {
	   synchronized (attachmentLock) {
		  pendingAttachments.remove(msgId);
	   }
    }

    /**
     * Only the first attachment of each item is checked; status 10 with retry below 3 (e.g. 2)
     * sends event 10 to listeners, while retry 3 or more is skipped.
     */
    public void notifyPendingAttachments(ArrayList<ConversationInfo> items) {
	   if (items != null && items.size() > 0) {
		  for (ConversationInfo info : items) {
			 ArrayList<IpMessage> msgs = parseAttachments(info.getAvatar());

			 if (msgs != null && msgs.size() > 0) {
				IpMessage msg = msgs.get(0);

				if (msg.getStatus() == 10 && msg.getType() < 3) {
				    getInstance().notifyListeners(info.getCreatedAt(), msg.getMsgId(), 10);
				}
			 }
		  }
	   }
    }

    /**
     * Rebuilds the pending list from scratch under the lock using the same first-attachment rule,
     * so ids no longer pending are dropped.
     */
    public void refreshPendingAttachments(ArrayList<ConversationInfo> items) {
	   synchronized (attachmentLock) {
		  pendingAttachments.clear();

		  if (items != null && items.size() > 0) {
			 for (ConversationInfo info : items) {
				ArrayList<IpMessage> msgs = parseAttachments(info.getAvatar());

				if (msgs != null && msgs.size() > 0) {
				    IpMessage msg = msgs.get(0);

				    if (msg.getStatus() == 10 && msg.getType() < 3) {
					   pendingAttachments.add(msg.getMsgId());
				    }
				}
			 }
		  }
	   }
    }

    public void markBackupByUser() {
	   // The preference is written before the backup starts.
	   AppPreferences.putBoolean("roloscope_backup_by_user", true);

	   SyncManager.getInstance().startBackup(0);
    }

}
