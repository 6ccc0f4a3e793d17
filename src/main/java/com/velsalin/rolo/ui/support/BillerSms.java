/*
 * Models a bill SMS that is built either from an SMS content cursor row or from a version-1 JSON
 * record, and is written back out by toJson. A cursor-built object gets its amount at once, but
 * due dates come only from parseDates. parseDates runs three regex extractors, adds each converted
 * hit to dueDates as epoch millis, takes the latest as dueDate and derives reminderTime from it.
 * getDueDate and isDueSoon read that result, so parseDates must run first for a cursor-built
 * object to have a due date.
 */
package com.velsalin.rolo.ui.support;

import android.database.Cursor;
import android.util.Log;

import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BillerSms {

	private String body;
	private String sender;
	private String billerName; 
	private String threadId;
	private String parsedAmount;
	
	/**
	 * Hold the raw matched strings from the latest parseDates call, one list per format. Each list
	 * is null when its extractor matched nothing or converted nothing.
	 */
	private ArrayList<String> numericDates;
	private ArrayList<String> monthNameDates;
	private ArrayList<String> isoDates;
	
	/**
	 * Collects parsed millis across all extractors and calls. It stays null until a conversion
	 * succeeds and is never empty once created, so Collections.max on it always has an element.
	 */
	private ArrayList<Long> dueDates;
	/**
	 * -1 marks "no due date"; the readers here treat any value of zero or below as absent.
	 */
	private long dueDate = -1;
	private int smsId;
	private long smsDate;
    private long reminderTime = -1;
    private long notifyTime = -1;
    
    /**
     * These key names are shared by the JSON constructor, toJson and isBillerJson, so renaming one
     * breaks reading records that were already written.
     */
    private static String versionKey = "version";
    private static String billerTypeKey = "bulk_sms_type";
    private static String origMsgKey = "orig_sms_msg";
    private static String smsIdKey = "sms_id";
    private static String threadIdKey = "thread_id";
    private static String smsFromKey = "sms_from_addr";
    private static String smsDateKey = "sms_recd_date";
    private static String parsedDueDateKey = "parsed_due_date";
    private static String parsedDueAmtKey = "parsed_due_amt";
    private static String billerNameKey = "converted_biller_name";
    
    
	/**
	 * Only version 1 is read. For another version, or a missing or mistyped key, the error is
	 * logged and the remaining fields keep their defaults (dueDate and reminderTime -1, strings
	 * null). An exception partway through keeps the fields set before it.
	 */
	public BillerSms(String sms_json) {
		try {
			JSONObject json = new JSONObject(sms_json);
	
			int version = json.getInt(versionKey);
			if (version != 1) {
				logError("PANIC: failed converting to JSON, unknown version: "
						+ version);
			} else {
				threadId = json.getString(threadIdKey);
				smsId = json.getInt(smsIdKey);
				body = json.getString(origMsgKey);
				sender = json.getString(smsFromKey);
				
				billerName = json.getString(billerNameKey);			
				smsDate = json.getLong(smsDateKey);
				dueDate = json.getLong(parsedDueDateKey);
				parsedAmount = json.getString(parsedDueAmtKey);						
				
				
			}
		} catch (JSONException e) {
			logError("Exception reading JSON object: " + e.getMessage() + " "
					+ e.getStackTrace());
		}
	}

	private ArrayList<Long> parseIsoDates(ArrayList<String> dateStrs) {
		return convertDates(dateStrs, new String[] { "yyyy/MM/dd", "yyyy-MM-dd" });
	}
	
	/**
	 * Tries each string against the formats in order and keeps the first parse that succeeds.
	 * Strings that no format accepts are dropped, so the result can be shorter than the input, and
	 * an input where every string fails yields null rather than an empty list.
	 */
	private ArrayList<Long> convertDates(ArrayList<String> dateStrs, String[] formats) {
		
		Date outParsed = null;
		ArrayList<Long> parsedDates = new ArrayList<Long>();
		for (String s : dateStrs) {
			for (String formatStr : formats) {
				outParsed = DateFormats.parseBillerSmsDate(s, formatStr);
				if (outParsed != null) {					
					parsedDates.add(outParsed.getTime());
					break; // break out of formats loop
				}
			}			
		}
		
		return (parsedDates.size() > 0) ? parsedDates : null; 
	}	
	
	private void readCursor(Cursor cursor) {
		int bodyColumn = cursor.getColumnIndex("body");
		int idColumn = cursor.getColumnIndex("_id");
		int dateColumn = cursor.getColumnIndex("date");
		int addressColumn = cursor.getColumnIndex("address");
		int threadIdColumn = cursor.getColumnIndex("thread_id");
		this.body = cursor.getString(bodyColumn);
		this.smsId = cursor.getInt(idColumn);
		this.smsDate = cursor.getLong(dateColumn);
		this.sender = cursor.getString(addressColumn);
		// A missing address, or the text "unknown sender" in any case, becomes "Unknown".
		if ((this.sender == null) || this.sender.equalsIgnoreCase("unknown sender")) {
			this.sender = "Unknown";
		}
		this.sender.replaceAll(" ", "");
		this.threadId = cursor.getString(threadIdColumn);
	}

	/**
	 * Reads the row and extracts the amount when there is a body, but parses no dates, so dueDate
	 * stays -1 until parseDates is called.
	 */
	public BillerSms(Cursor cursor) {
		readCursor(cursor);
		if (this.body != null) {
			parseAmount();
		}
	}	
	
	/**
	 * True only when the text parses and bulk_sms_type is exactly 1; null, malformed text or a
	 * missing key all give false.
	 */
	public static boolean isBillerJson(String json_str) {
		
		if (json_str == null) {
			return false;
		}
		
		try {
			JSONObject json = new JSONObject(json_str);
			int biller_type = json.getInt(billerTypeKey);
			if (biller_type == 1) {
				return true;
			}
		} catch (JSONException e) {
			logMessage("isBillerJson, exception: " + e.getMessage());
		}
		return false;
	}
		
	private void addDueDates(ArrayList<Long> dates) {
		if (this.dueDates == null) {
			this.dueDates = new ArrayList<Long>();
		}
		this.dueDates.addAll(dates);
	}
	
	
	private ArrayList<String> extractIsoDates(String conv_body) {
         // Matches a year from 2010 to 2099, a month whose first digit is 0 or 1 and a day whose
         // first digit is 0 to 3, separated by / or -. The date must sit between a leading space,
         // |, newline or CR and a trailing space, dot, comma, |, newline or CR. mat.group() keeps
         // both delimiters. Because the trailing delimiter is consumed, a date at the very start
         // or end of the text is not matched, and neither is one that follows another date after a
         // single separator.
         String pattern2 = "[ |\\n|\\r]([2][0][1-9][0-9][\\/-]{1}[0|1][0-9][\\/-]{1}[0|1|2|3][0-9])[ |.|,|\\n|\\r]";
		String pattern = pattern2;
		Pattern pat = Pattern.compile(pattern);
		Matcher mat = pat.matcher(conv_body);

		ArrayList<String> dates = new ArrayList<String>();
		while (mat.find()) {
			dates.add(mat.group());
		}
		if (dates.size() == 0)
			return null;

		// Only converted dates reach dueDates. A partial conversion is logged, while the returned
		// string list still holds every match.
		ArrayList<Long> parsed_dates = parseIsoDates(dates);
        if (parsed_dates == null) {
            logError("No dates converted");
            return null;
        }
        if (parsed_dates.size() != dates.size()) {
            logError("Not all dates converted");
        }
        addDueDates(parsed_dates);
		
		return dates;
	}

	

	private ArrayList<Long> parseMonthNameDates(ArrayList<String> dateStrs) {
		return convertDates(dateStrs, new String[] { "dd-MMM-yy", "dd/MMM/yy", "dd-MMM-yyyy", "dd/MMM/yyyy" });
	}
	
	private ArrayList<String> extractMonthNameDates(String conv_body) {
		// Follows the ISO pattern's delimiter rules, but with a day of one or two digits, a
		// three-letter month token and a year of two to four digits.
		String pattern2 = "[ |\\n|\\r]([0-9]{1,2}[\\/-]{1}[A-z]{3}[\\/-]{1}[0-9]{2,4})[ |.|,|\\n|\\r]";
		String pattern = pattern2;
		Pattern pat = Pattern.compile(pattern);
		Matcher mat = pat.matcher(conv_body);

		ArrayList<String> dates = new ArrayList<String>();
		while (mat.find()) {			
			dates.add(mat.group());
		}
		if (dates.size() == 0)
			return null;
		
		ArrayList<Long> parsed_dates = parseMonthNameDates(dates);
        if (parsed_dates == null) {
            logError("No dates converted");
            return null;
        }
        if (parsed_dates.size() != dates.size()) {
            logError("Not all dates converted");
        }
        addDueDates(parsed_dates);
		
		return dates;
	}

	// handles most dd/mm/yyyy dates
	// does no validation of date/month
	private ArrayList<Long> parseShortDates(ArrayList<String> dateStrs) {
		return convertDates(dateStrs, new String[] { "dd-MM-yy", "dd/MM/yy", "dd-MM-yyyy", "dd/MM/yyyy"} );
	}	
	
	
	/**
	 * Matches a day and month of one or two digits each and a year of two to four digits, with the
	 * same delimiters as the other extractors. parseShortDates reads the first number as the day
	 * and the second as the month.
	 */
	private ArrayList<String> extractShortDates(String conv_body) { // matches
																	// dates
																	// with
																	// format
																	// DD-MM-YY
		
		String pattern2 = "[ |\\n|\\r]([0-9]{1,2}[\\/-]{1}[0-9]{1,2}[\\/-]{1}[0-9]{2,4})[ |.|,|\\n|\\r]";
		String pattern = pattern2;
		
		Pattern pat = Pattern.compile(pattern);
		Matcher mat = pat.matcher(conv_body);

		ArrayList<String> dates = new ArrayList<String>();
		while (mat.find()) {
			dates.add(mat.group());
		}
		if (dates.size() == 0)
			return null;

		ArrayList<Long> parsed_dates = parseShortDates(dates);
        if (parsed_dates == null) {
            logError("No dates converted");
            return null;
        }
        if (parsed_dates.size() != dates.size()) {
            logError("Not all dates converted");
        }
        addDueDates(parsed_dates);
		
		return dates;
	}

	/**
	 * The latest parsed date wins; with no parsed dates, dueDate goes back to -1.
	 */
	private void computeMaxDueDate() {
		this.dueDate = (dueDates == null) ? -1 : Collections
				.max(dueDates);
	}

    /**
     * Leaves reminderTime at -1 when there is no positive due date. Otherwise it asks
     * Utilities.getDateDaysAgo for the time defaultReminderDays (1) days before the due date.
     */
    private void computeReminder() {
        if (this.dueDate <= 0)
            return;

        int days = defaultReminderDays();
        this.reminderTime = Utilities.getDateDaysAgo(this.dueDate, days);
    }

    private int defaultReminderDays() {
        return 1;
    }
    
	private void parseAmount() {
		this.parsedAmount = SmsBillsHelper.extractBillAmount(this.body);
	}

	private static void logMessage(String message) {
		Utilities.log(Log.WARN, "---> BillerSms: " + message);
	}

	private void logError(String message) {
		Utilities.log(Log.WARN, "---> BillerSms: " + message);
	}	

	/**
	 * The biller-name key is filled from sender, so a record read back has billerName equal to the
	 * sender address. Returns null if any put throws.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(versionKey,1);
			json.put(billerTypeKey, 1);
			json.put(threadIdKey, this.threadId);
			json.put(smsIdKey, this.smsId);
			json.put(origMsgKey, this.body);
			json.put(smsDateKey, this.smsDate);
			json.put(smsFromKey, this.sender);			
			json.put(billerNameKey,this.sender);
			json.put(parsedDueDateKey, this.dueDate);
			json.put(parsedDueAmtKey,this.parsedAmount);
			return json;
		} catch (JSONException e) {
			logError("Exception writing to JSON: " + e.getMessage());
		}
		return null; // on exception
	}

    public void setNotifyTime(long refTime)
    {
        this.notifyTime = refTime;
    }

    public String describe() {
        return String.format("[%s] [%s] [%s]", this.getSender(),this.parsedAmount, Utilities.formatTimeShort(this.getDueDate()));
    }

	/**
	 * In the returned list, month-name matches come first, then numeric ones, then ISO. All three
	 * extractors feed dueDates; afterwards the maximum becomes dueDate and the reminder is
	 * recomputed. Because dueDates is never cleared, a second call also counts dates from the
	 * first. Returns null when no extractor produced a converted date.
	 */
	public ArrayList<String> parseDates(String text) {
		ArrayList<String> allDates = new ArrayList<String>();
		monthNameDates = this.extractMonthNameDates(text);
		if (monthNameDates != null) {
			allDates.addAll(monthNameDates);
		}
		numericDates = this.extractShortDates(text);

				if (numericDates != null) {
						allDates.addAll(numericDates);	
				}
		
		isoDates = this.extractIsoDates(text);		
		if (isoDates != null) {
			allDates.addAll(isoDates);
		}
		computeMaxDueDate();	
        computeReminder();
		return (allDates.size() > 0) ? allDates : null;
	}

	public String getBody() {
		return this.body;
	}

	public String getSender() {
		return this.sender;
	}

	public int getSmsId() {
		return this.smsId;
	}

	/**
	 * A positive cached dueDate is returned as is. Otherwise it is recomputed from dueDates, which
	 * still gives -1 when nothing was parsed.
	 */
	public long getDueDate() {
		if (this.dueDate > 0) {
			return this.dueDate;
		}
		this.dueDate = (this.dueDates == null) ? -1 : Collections
				.max(this.dueDates);
		return this.dueDate;
	}

	public String getThreadId() {
		return this.threadId;
	}

	public long getReminderTime() {
		return this.reminderTime;
	}

	public String getParsedAmount() {
		return this.parsedAmount;
	}

	public void showNotification() {
		BillsPersistor.removeIds("" + this.smsId, this.getThreadId());
	}

	/**
	 * True when the due date is positive and later than one month before now, as computed by
	 * Utilities.getDateMonthsAgo. Any future date, or one from the past month, qualifies.
	 */
	public boolean isDueSoon() {
		long due_cutoff = Utilities.getDateMonthsAgo(System.currentTimeMillis(), 1);
		return ((this.getDueDate() > 0) && (this.getDueDate() > due_cutoff));
	}
}
