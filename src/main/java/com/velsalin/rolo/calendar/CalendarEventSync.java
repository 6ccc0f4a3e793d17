/*
 * Mirrors the app's reminders into the device calendar through the CalendarContract provider.
 * Insert, update, delete and reminder removal first resolve a target calendar with getCalendarId,
 * which tries the Google calendar owned by the stored user email and then falls back to any
 * calendar. insertEvent builds an event from ContentValues keys (data1 message, data3 start time,
 * data4 phone, ctcid contact key, data13 kind). Update, delete and archive find the existing event
 * id through ReminderManager. Each event is zero-length, and -1 is the failure result throughout.
 */
package com.velsalin.rolo.calendar;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.List;
import java.util.TimeZone;

public class CalendarEventSync {
	
	/**
	 * Eagerly created single instance; the private constructor below keeps callers on getInstance.
	 */
	private static final CalendarEventSync instance = new CalendarEventSync();
	
	private CalendarEventSync(){}
	
	/**
	 * Removes every reminder row attached to the given event, one delete per reminder id, and
	 * returns the event id unchanged. It returns -1 only when no calendar can be resolved. The
	 * deleted count is overwritten on each pass and is used just for logging.
	 */
	private long deleteReminders(long id){
		long calId = getCalendarId();
		if (calId == -1)
			return -1;

		int deleted = 0;

		String[] projection = new String[] { Reminders._ID, Reminders.METHOD,
				Reminders.MINUTES };


		ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();

		// Reminders.query returns the reminder rows for this event id, selecting id, method and
		// minutes.
		Cursor cursor = Reminders.query(cr, id, projection);

		if (cursor != null) {

			while (cursor.moveToNext()) {
				long remId = cursor.getLong(0);
				Utilities.log(Log.WARN,"CAL: Deleting Reminder id " + remId);
				// Each delete targets a single reminder URI, so a successful call removes exactly
				// that row.
				deleted = cr.delete(
						ContentUris.withAppendedId(Reminders.CONTENT_URI,
								remId), null, null);
				Utilities.log(Log.WARN,"CAL: Deleted rows " + deleted);

			}
			cursor.close();

		}
		return id;
	}
	
	
	/**
	 * Returns the _id of the first calendar row found, or -1. With a user it only matches Google
	 * accounts whose account name and owner account both equal the user; with an empty or null
	 * user it matches any calendar. It also returns -1 when calendar permission is missing or the
	 * "is_cal_exp_enabled" preference is false, and does so before any query.
	 */
	@SuppressLint("MissingPermission")
	private long findCalendarId(String user){
		long calId = -1;
		ContentResolver resolver = ApplicationNekt.getAppContext().getContentResolver();
		Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
		boolean isCalendarEnabled = AppPreferences.getBoolean("is_cal_exp_enabled", false);
		if (! PermissionHelper.hasCalendarPermission()){
			Utilities.log(Log.WARN, "CAL: Calendar permission not given");
			return -1;
		}
		if (! isCalendarEnabled){
			Utilities.log(Log.WARN, "CAL: Calender feature not enabled");
			 return -1;
		}

		// This requires the android.permission.READ_CALENDAR permission
		String[] projection = { "_id", "calendar_displayName" };
		
		Cursor calendarCursor = null;
		// The user value is bound twice, once for account_name and once for OWNER_ACCOUNT, so both
		// must match.
		if (! Utilities.isEmpty(user)){
			calendarCursor = resolver.query(calendarUri, projection, 	"((account_name = ?) AND (account_type = ?) AND (" + 
					CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))", 
						new String[] {user, "com.google", user}, null);
		}
		else{
			calendarCursor = resolver.query(calendarUri, projection, null, null, null);
		}

		if (calendarCursor != null){
			// Only the first row is used. No sort order is passed, so which calendar wins follows
			// the provider's default order.
			while (calendarCursor.moveToNext()) {
				calId = calendarCursor.getLong(0);
				String calName = calendarCursor.getString(1);
				Utilities.log(Log.WARN, "Cal: ID " + calId + " name " + calName);
				break;
			}
			
			calendarCursor.close();
        }
		return calId;
	}
	
	public static CalendarEventSync getInstance(){
		return instance;  
	}
	
	/**
	 * Rewrites an existing event. rowId selects the stored ConversationInfo, whose getId is the
	 * calendar event id. getSummary supplies the phone line and getTitle the contact lookup key.
	 * After the event row is updated, all its reminders are deleted and then re-added according to
	 * getKind.
	 */
	@SuppressLint("MissingPermission")
	public long updateEvent(long rowId, ContentValues values){
		long calId = getCalendarId();
		if (calId == -1)
			return -1;
		ProfileBundle bundle = null;
		final List<Section> entries ;
		
		long startTime = 0;
		
		// A missing data3 leaves startTime at 0, which aborts with -1 before the provider is
		// touched.
		if (values.containsKey("data3"))
			startTime = values.getAsLong("data3");
		
		if (startTime == 0){
			Utilities.log(Log.WARN, "CAL: Unable to get reminder time");
			return -1;
		}
		ConversationInfo convo = ReminderManager.getInstance().getReminder(rowId);
		if (convo == null || convo.getId() == -1){
			Utilities.log(Log.WARN, "CAL: Unable to get phonebook ref");
			return -1;
		}
		long eventId = convo.getId();
		
		ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();
		ContentValues cvs = new ContentValues();
		cvs.put(CalendarContract.Events.DTSTART, startTime);
		// DTEND equals DTSTART, so the event has zero length.
		cvs.put(CalendarContract.Events.DTEND, startTime);
		String title = "";
		String message = null;
		if (values.containsKey("data1"))
			message = values.getAsString("data1");
		String ctcId = convo.getSummary();
		
		String ctcName = convo.getTitle();
		StringBuilder sbPhones = new StringBuilder();
		ContactItem item = null;
		if (ctcName != null){
			item = ContactCache.getInstance().getContactById(ctcName);
			bundle = ContactStore.getInstance().getContactInfo(ctcName);
			// entries becomes null when there is no bundle or it has no sections. Otherwise each
			// section identifier goes on its own line in sbPhones.
			entries = bundle != null && bundle.getEntries() != null && bundle.getEntries().size() > 0 ?bundle.getEntries() : null;
			if (entries != null){
				for (Section s : entries){
					sbPhones.append(s.getIdentifier()).append("\n");
				}
			}
		}
		String name = item != null && !Utilities.isEmpty(item.getTitle()) ?item.getTitle() : null;
		if (! Utilities.isEmpty(name)){
			// Name and message are each cut to 15 characters. For example, "Alexandra Montgomery"
			// and "Call back about invoice" give "Alexandra Montg - Call back about". With no name
			// the title is the message alone, and with neither it stays empty.
			title = name.length() > 15 ?name.substring(0, 15) :name;
			title += " - ";
		}
		if (! Utilities.isEmpty(message)){
			title += message.length() > 15 ?message.substring(0, 15) :message;
		}
		cvs.put(CalendarContract.Events.TITLE, title);
		StringBuilder sb = new StringBuilder();
		sb.append(message).append("\n");
		if (! Utilities.isEmpty(name))
			sb.append(ApplicationNekt.getAppContext().getString(R.string.name)).append(": ").append(name).append("\n");
		// An explicit phone wins. Otherwise every section identifier collected above is listed,
		// each followed by a newline.
		if (! Utilities.isEmpty(ctcId)){
			sb.append(ApplicationNekt.getAppContext().getString(R.string.phone)).append(": ").append(ctcId).append("\n");
		}
		else{
			if (sbPhones.length() > 0){
				sb.append(ApplicationNekt.getAppContext().getString(R.string.phone)).append(": ").append(sbPhones.toString()).append("\n");
			}
		}
		cvs.put(CalendarContract.Events.DESCRIPTION, sb.toString());

		cvs.put(CalendarContract.Events.CALENDAR_ID, calId);
		cvs.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		// Updates by the event's own URI. Zero rows means the event no longer exists, so the
		// method returns -1 and leaves the reminders untouched.
		int rows = cr.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),cvs,  null, null);
		Utilities.log(Log.WARN, "cal: Rows updated: " + rows);
		if (rows <= 0)
			return -1;
		// Clearing the old reminders first keeps repeated edits from piling up duplicate alerts
		// before the new one is inserted.
		deleteReminders(eventId);

		// Kind 1 adds a reminder, 2 adds attendees, 3 adds both
		if (convo.getKind() == 3 || convo.getKind() == 1){
			ContentValues values1 = new ContentValues();
			// The lead time in minutes comes from the remote config key
			// "googleCalendarRemBefInMins".
			values1.put(CalendarContract.Reminders.MINUTES, RemoteConfigManager.getInstance().getInt("googleCalendarRemBefInMins"));

			values1.put(CalendarContract.Reminders.EVENT_ID, eventId);

			values1.put(CalendarContract.Reminders.METHOD,
					CalendarContract.Reminders.METHOD_ALERT);

			Uri rem = cr.insert(CalendarContract.Reminders.CONTENT_URI, values1);
			Utilities.log(Log.WARN, "CAL: Google calendar reminder id " + (rem != null ? Long.parseLong(rem.getLastPathSegment()): 0));
		}
		// Attendees can only be added when a contact key was present, because bundle is set only
		// then. Each Category adds one optional, invited attendee, with its name used as the
		// email.
		if (convo.getKind() == 3 || convo.getKind() == 2){
			if (bundle != null && bundle.getItems() != null && bundle.getItems().size() > 0){
				for (Category s : bundle.getItems()){
					ContentValues values1 = new ContentValues();
					values1.put(CalendarContract.Attendees.ATTENDEE_EMAIL, s.getName());
					values1.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
							CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
					values1.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);
					values1.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
					values1.put(CalendarContract.Attendees.EVENT_ID, eventId);
					Uri rem = cr.insert(CalendarContract.Attendees.CONTENT_URI, values1);
					Utilities.log(Log.WARN, "CAL: Google calendar att id " + (rem != null ? Long.parseLong(rem.getLastPathSegment()): 0));
				}
			}
		}
		AnalyticsTracker.getInstance().trackEvent("cal_event_edit");
		return eventId;
	}
	
	/**
	 * Creates a new event from the ContentValues keys listed above. The return value is the new
	 * event id, or -1 when there is no calendar, no start time or the insert fails. data13 picks
	 * the extras and defaults to 1, which adds a reminder only.
	 */
	@SuppressLint("MissingPermission")
	public long insertEvent(ContentValues values){
		long calId = getCalendarId();
		if (calId == -1)
			return -1;
		ProfileBundle bundle = null;
		final List<Section> entries ;
		
		long startTime = 0;
		
		if (values.containsKey("data3"))
			startTime = values.getAsLong("data3");
		int remType = 1;
		if (values.containsKey("data13"))
			remType = values.getAsInteger("data13");
		
		if (startTime == 0){
			Utilities.log(Log.WARN, "Unable to get reminder time");
			return -1;
		}
		ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();
		ContentValues cvs = new ContentValues();
		cvs.put(CalendarContract.Events.DTSTART, startTime);
		cvs.put(CalendarContract.Events.DTEND, startTime);
		String title = "";
		String message = null;
		if (values.containsKey("data1"))
			message = values.getAsString("data1");
		String ctcId = null;
		if (values.containsKey("data4"))
			ctcId = values.getAsString("data4");
		
		String ctcName = null;
		if (values.containsKey("ctcid"))
			ctcName = values.getAsString("ctcid");
		
		StringBuilder sbPhones = new StringBuilder();
		ContactItem item = null;
		if (ctcName != null){
			item = ContactCache.getInstance().getContactById(ctcName);
			bundle = ContactStore.getInstance().getContactInfo(ctcName);
			entries = bundle != null && bundle.getEntries() != null && bundle.getEntries().size() > 0 ?bundle.getEntries() : null;
			if (entries != null){
				for (Section s : entries){
					sbPhones.append(s.getIdentifier()).append("\n");
				}
			}
		}
		String name = item != null && !Utilities.isEmpty(item.getTitle()) ?item.getTitle() : null;
		if (! Utilities.isEmpty(name)){
			title = name.length() > 15 ?name.substring(0, 15) :name;
			title += " - ";
		}
		if (! Utilities.isEmpty(message)){
			title += message.length() > 15 ?message.substring(0, 15) :message;
		}
		cvs.put(CalendarContract.Events.TITLE, title);
		StringBuilder sb = new StringBuilder();
		sb.append(message).append("\n");
		if (! Utilities.isEmpty(name))
			sb.append(ApplicationNekt.getAppContext().getString(R.string.name)).append(": ").append(name).append("\n");
		if (! Utilities.isEmpty(ctcId)){
			sb.append(ApplicationNekt.getAppContext().getString(R.string.phone)).append(": ").append(ctcId).append("\n");
		}
		else{
			if (sbPhones.length() > 0){
				sb.append(ApplicationNekt.getAppContext().getString(R.string.phone)).append(": ").append(sbPhones.toString()).append("\n");
			}
		}
		cvs.put(CalendarContract.Events.DESCRIPTION, sb.toString());

		cvs.put(CalendarContract.Events.CALENDAR_ID, calId);
		cvs.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri event = cr.insert(CalendarContract.Events.CONTENT_URI, cvs);
		// The new id is the last path segment of the returned URI. A null URI yields 0, which is
		// treated as failure.
		long id = event != null ? Long.parseLong(event.getLastPathSegment()): 0;
		Utilities.log(Log.WARN, "CAL: Google calendar event id " + id);
		if (id == 0){
			Utilities.log(Log.WARN, "CAL: Google calendar event id is zero, exiting " );
			return -1;
		}
		// Tracked once the event row exists, so it is recorded even if the reminder or attendee
		// inserts below fail.
		AnalyticsTracker.getInstance().trackEvent("cal_event_add");
		// Type 1 adds a reminder, 2 adds attendees, 3 adds both
		if (remType == 1 || remType == 3){
			ContentValues values1 = new ContentValues();
			values1.put(CalendarContract.Reminders.MINUTES, RemoteConfigManager.getInstance().getInt("googleCalendarRemBefInMins"));

			values1.put(CalendarContract.Reminders.EVENT_ID, id);

			values1.put(CalendarContract.Reminders.METHOD,
					CalendarContract.Reminders.METHOD_ALERT);

			Uri rem = cr.insert(CalendarContract.Reminders.CONTENT_URI, values1);
			Utilities.log(Log.WARN, "CAL: Google calendar reminder id " + (rem != null ? Long.parseLong(rem.getLastPathSegment()): 0));
		}
		if (remType == 2 || remType == 3){
			// Same attendee loop as in updateEvent, except the relationship is RELATIONSHIP_NONE.
			if (bundle != null && bundle.getItems() != null && bundle.getItems().size() > 0){
				for (Category s : bundle.getItems()){
					ContentValues values1 = new ContentValues();
					values1.put(CalendarContract.Attendees.ATTENDEE_EMAIL, s.getName());
					values1.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
							CalendarContract.Attendees.RELATIONSHIP_NONE);
					values1.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);
					values1.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
					values1.put(CalendarContract.Attendees.EVENT_ID, id);
					Uri rem = cr.insert(CalendarContract.Attendees.CONTENT_URI, values1);
					Utilities.log(Log.WARN, "CAL: Google calendar att id " + (rem != null ? Long.parseLong(rem.getLastPathSegment()): 0));
				}
			}
		}
		return id;
	}
	
	/**
	 * Deletes the calendar event whose id is stored for the reminder keyed by info.getCreatedAt().
	 * It returns that event id on success, or -1 when there is no calendar, no stored reference or
	 * nothing was deleted.
	 */
	public long deleteEvent(ConversationInfo info){
		long calId = getCalendarId();
		if (calId == -1)
			return -1;
		ConversationInfo convo = ReminderManager.getInstance().getReminder(info.getCreatedAt());
		if (convo == null || convo.getId() == -1){
			Utilities.log(Log.WARN, "CAL: Unable to get phonebook ref");
			return -1;
		}
		long eventId = convo.getId();
		int rows = ApplicationNekt.getAppContext().getContentResolver().delete(
				ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
						eventId), null, null);
		Utilities.log(Log.WARN, "CAL: Rows deleted: " + rows);
		if (rows <= 0)
			return -1;
		AnalyticsTracker.getInstance().trackEvent("cal_event_del");
		return eventId;
	}
	
	/**
	 * Prefers the calendar matching the "userEmail" preference. If the user is empty or no match
	 * is found, it retries with a null user, which accepts any calendar. -1 survives only when
	 * both attempts fail, including when permission is missing or the feature preference is off.
	 */
	public long getCalendarId(){
		long calId = -1;
		String user = AppPreferences.getString("userEmail");
		if (! Utilities.isEmpty(user)){
			Utilities.log(Log.WARN, "CAL: Getting cal id for user " + user);
			calId = findCalendarId(user);
		}
		if (calId == -1){
			Utilities.log(Log.WARN, "CAL: Unable to get cal for user " );
			calId = findCalendarId((String) null);
		}
		return calId;
	}

	/**
	 * Keeps the calendar event but strips its reminders, so it stays visible without alerting. The
	 * analytics event fires before removal, so it is recorded even when deleteReminders returns -1
	 * because no calendar resolves.
	 */
	public long archiveEvent(ConversationInfo info) {
		ConversationInfo convo = ReminderManager.getInstance().getReminder(info.getCreatedAt());
		if (convo == null || convo.getId() == -1){
			Utilities.log(Log.WARN, "CAL: Unable to get phonebook ref");
			return -1;
		}
		long evId =  convo.getId();
		AnalyticsTracker.getInstance().trackEvent("cal_event_archive");
		return deleteReminders(evId);
	}

}
