/*
 * Stores scheduled SMS rows through ScheduledSmsDao and sets the alarms that later wake
 * ReminderReceiver with action 105 and the row id. init must run first: it creates the listener
 * and starts task 253, whose list of records is turned back into alarms through setSmsAlarm.
 * Status changes to -1 or 3 cancel the row's alarm before the row is updated, and alarms are only
 * set for records whose install id is empty or matches this install.
 */
package com.velsalin.rolo.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.background.ReminderReceiver;
import com.velsalin.rolo.contacts2.ScheduledSmsDao;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduledSmsManager {

    private static ScheduledSmsManager instance = null;

    /**
     * Stays null until init runs; startRescheduleTask passes it to the task, so init must come
     * first.
     */
    private ValueCallback listener = null;

    public static ScheduledSmsManager getInstance() {
	   if (instance == null) {
		  instance = new ScheduledSmsManager();
	   }

	   return instance;
    }

    /**
     * Only code 253 is handled; all other codes are ignored.
     */
    private void onResult(Object data, int action) {
	   switch (action) {
	    case 253:
		   ArrayList<ContactRecord2> records = (ArrayList<ContactRecord2>) data;
		   rescheduleAlarms(records);
		   break;
	    default:
	   }
    }

    private void logGroupSms(String message) {
        Utilities.log(Log.WARN, "---> Group SMS (Activity): " + message);
    }

    private void rescheduleAlarms(ArrayList<ContactRecord2> records) {
	   if (records != null) {
		  Utilities.log(Log.WARN, "Need to Reschedule some alarm.... ");

		  for (ContactRecord2 item : records) {
			 Utilities.log(Log.WARN, "Reschedule Sms for alarm : " + item.getId());
			 // The record's lastModified is the alarm time and its source is the install id it was
			 // scheduled from.
			 setSmsAlarm(item.getId(), item.getLastModified(), item.getSource());
		  }
	   }
    }

    private void startRescheduleTask() {
	   BackgroundTask logTask = new BackgroundTask(ApplicationNekt.getAppContext(), listener, null, null, 253);

	   logTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void ensureListener() {
	   if (listener == null) {
		  listener = new ValueCallback() {
			 @Override
			 public void onResult(Object data, int msg) {
				ScheduledSmsManager.this.onResult(data, msg);
			 }
		  };
	   }
    }

    public void init() {
	   ensureListener();
	   startRescheduleTask();
    }

    /**
     * Each record's timestamp is used as the row id; returns how many rows were marked -1, so a
     * row that fails to update is not counted.
     */
    public int deleteScheduledSms(ArrayList<MessageRecord> ids) {
	   int size = 0;

	   for (MessageRecord mr : ids) {
		  boolean success = updateSmsStatus(mr.getTimestamp(), -1);

		  if (success) {
			 Utilities.log(Log.WARN, "Schedule sms deleted :" + mr.getTimestamp());
			 ++size;
		  }
	   }

	   return size;
    }

    /**
     * Returns the new row id, or 0 when the record is null, has no number or has a zero time.
     */
    public long scheduleSms(ContactRecord2 records) {
	   if (records == null) {
		  Utilities.log(Log.WARN, "Scheduling data is empty in scheduleTheMessage");
		  return 0L;
	   }

	   if (records.getNumber() == null) {
		  Utilities.log(Log.WARN, "Rolo won't schedule sms without phone no... in scheduleTheMessage");
		  return 0L;
	   }

	   if (records.getLastModified() == 0) {
		  Utilities.log(Log.WARN, "Schedule Time cann't be 0 in scheduleTheMessage");
		  return 0L;
	   }

	   ContentValues values = new ContentValues();
	   values.put("data3", records.getLastModified());
	   values.put("data4", records.getNumber());
	   // data6 keeps only the digits of the number, normalised, while data4 keeps it as entered.
	   values.put("data6", Utilities.normalizeNumber(Utilities.extractDigits(records.getNumber())));

	   // An unread count of -1 means no value, and data7 is then left out.
	   if (records.getUnreadCount() != -1) {
		  values.put("data7", records.getUnreadCount());
	   }

	   if (records.getEmail() != null) {
		  values.put("ctcid", records.getEmail());
	   }

	   if (records.getNickname() != null) {
		  values.put("data1", records.getNickname());
	   }

	   if (records.isPinned()) {
		  values.put("data5", 1);
	   } else {
		  values.put("data5", 0);
	   }

		//Group message specific data

		if(records.isVisible2()){
			logGroupSms("Scheduled Group SMS: inserting Group message info in DB, thread id: "+records.getSortKey2());
		    values.put("data8", "1"); //for storing fact that this is a group message.
		    values.put("data9", records.getSortKey2());
		}
		else {
		    values.put("data8", "0");
		}

	   long rowId = ScheduledSmsDao.getInstance().insertScheduledSms(values);

	   return rowId;
    }

    public void cancelSmsAlarm(long recordId) {
	   Context ctx = ApplicationNekt.getAppContext();
	   Intent i = new Intent(ctx, ReminderReceiver.class);
	   i.putExtra("rowId", recordId);

	   PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) recordId, i, PendingIntent.FLAG_UPDATE_CURRENT);
	   pendingIntent.cancel();

	   AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	   mgr.cancel(pendingIntent);
    }

    public void setSmsAlarm(long recordId, long time, String installId) {

	   // Example: a record saved with install "A" while this device's install id is "B" gets no
	   // alarm; an empty install id is logged and the alarm is still set.
	   if (!TextUtils.isEmpty(installId)) {
		  String currInstId = AppPreferences.getString2("installid");
		  Utilities.log(Log.WARN, "Set alarm for schedule sms install id. current: " + currInstId + "| origin: " + installId);
		  if (!installId.equals(currInstId)) {
			 Utilities.log(Log.WARN, "Not set alarm for schedule sms due to mismatch install id.");
			 return;
		  }
	   } else {
		  Utilities.log(Log.WARN, "Schedule sms null install id received: " + installId);
	   }

	   Calendar targetCal = Calendar.getInstance();
	   targetCal.setTimeInMillis(time);

	   Context ctx = ApplicationNekt.getAppContext();
	   Intent i = new Intent(ctx, ReminderReceiver.class);
	   // The actionId extra marks the broadcast as a scheduled SMS; the request code, not the
	   // extras, decides which earlier alarm this one replaces.
	   i.putExtra("actionId", 105);
	   i.putExtra("rowId", recordId);

	   PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) recordId, i, PendingIntent.FLAG_UPDATE_CURRENT);

	   AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

	   // From API 23 setExactAndAllowWhileIdle fires at the exact time in Doze; older versions use
	   // set.
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		   mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	   } else {
		   mgr.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	   }
    }

    public boolean updateSmsStatus(long recordId, int status) {
	   if (recordId == 0) {
		  Utilities.log(Log.WARN, "Schedule Data not exist in DB... in updateStatusToScheduleMessage");
		  return false;
	   }

	   ContentValues values = new ContentValues();
	   values.put("status", status);
	   values.put("update_time", System.currentTimeMillis());

	   // Both -1 and 3 cancel the alarm before the row is written; other statuses leave any alarm
	   // in place.
	   if (status == -1) {
		  cancelSmsAlarm(recordId);
	   } else if (status == 3) {
		  cancelSmsAlarm(recordId);
	   }

	   return ScheduledSmsDao.getInstance().updateScheduledSms(recordId, values);
    }

    /**
     * Requires a non-zero id as well as the scheduleSms checks; it only rewrites the stored row
     * and does not call setSmsAlarm.
     */
    public boolean updateSchedule(ContactRecord2 records) {
	   if (records == null) {
		  Utilities.log(Log.WARN, "Scheduling data is empty");
		  return false;
	   }

	   if (records.getNumber() == null) {
		  Utilities.log(Log.WARN, "Rolo won't schedule sms without phone no...");
		  return false;
	   }

	   if (records.getLastModified() == 0) {
		  Utilities.log(Log.WARN, "Schedule Time cann't be 0");
		  return false;
	   }

	   if (records.getId() == 0) {
		  Utilities.log(Log.WARN, "Schedule Data not exist in DB...");
		  return false;
	   }

	   ContentValues values = new ContentValues();
	   values.put("data3", records.getLastModified());
	   values.put("data4", records.getNumber());

	   if (records.getNickname() != null) {
		  values.put("data1", records.getNickname());
	   }

	   if (records.isPinned()) {
		  values.put("data5", 1);
	   } else {
		  values.put("data5", 0);
	   }

	   return ScheduledSmsDao.getInstance().updateScheduledSms(records.getId(), values);
    }
}
