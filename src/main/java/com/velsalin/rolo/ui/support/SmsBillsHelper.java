/*
 * Scans SMS messages newer than the last scan for bills and train tickets, turns matching rows
 * into BillerSms or TravelSms objects and stores them as reminders. Each query is a raw WHERE
 * string joining a date cutoff, a sender-address pattern and body keywords with AND. Bills can
 * pass through findBills, selectActiveBills, dedupeBills and saveBills, and tickets through
 * findTickets, dedupeTickets and saveTickets. Each of these steps returns null, never an empty
 * list, when nothing remains, and each accepts null as empty. The last-scan time sits in app
 * preferences under one key.
 */
package com.velsalin.rolo.ui.support;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsBillsHelper {

	private static String lastScanTimeKey = "timeOfLastScan";
	
	/**
	 * Returns null after logging when the provider query throws; the builder's text is the whole
	 * selection, with no selection arguments.
	 */
	private static Cursor querySms(Context context, String[] projection, StringBuilder sb) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		
		try {
			cursor = contentResolver.query(Sms.CONTENT_URI, smsColumns(),
							sb + "", null, null);
		} catch (Exception e) {
			logMessage("sms query failed: " + e.getStackTrace());
		}
		
		return cursor;
	}
	
	/**
	 * Picks the text from the JSON kept in the conversation's mark and returns null when the mark
	 * is neither bill nor travel JSON.
	 */
	public static String describeTicket(ConversationInfo smsInfo) {
        String displayString = null;
		if (BillerSms.isBillerJson(smsInfo.getMark())) {
			displayString	= buildBillerText(smsInfo);
		} else if (TravelSms.isTravelJson(smsInfo.getMark())) {
			displayString = buildIrctcText(smsInfo);
		}
        return displayString;
	}
	
	public static String extractBillAmount(String body) {
		
		String amount = null;
		try {
			// Case-insensitive RS or INR, an optional dot and spaces, then the number as group 1;
			// "Rs. 1,250.50 due" yields 1,250.50.
			Pattern priceRegex = Pattern.compile("(?i)(?:(?:RS|INR)\\.?\\s*)(\\d+(:?,\\d+)?(,\\d+)?(\\.\\d{1,2})?)");
			Matcher matcher = priceRegex.matcher(body);
			
			// Only the first match counts; with no match the result stays null.
			if(matcher.find()) {
				amount = matcher.group(1);
				if(amount != null)
					amount = Utilities.getCurrencySymbol("INR") + " " + amount;
				else
					amount = matcher.group(0);
			}
		} catch (Exception e) {
			// A null body also ends here, and the method returns null.
			logMessage("Exception extracting bill amount: " + e.getMessage());
		}
		
		return amount;
	}
	
	/**
	 * searchType must be 1 or 2, the only types bodyKeywords maps to keywords; type 1 with forAnd
	 * false gives (body LIKE '% due %' OR body LIKE '% pay %').
	 */
	private static StringBuilder buildBodyFilter(int searchType, boolean forAnd) {
		StringBuilder sbBodyFilter = new StringBuilder();
		
		String[] bodyFilterArgs = bodyKeywords(searchType);
		for(int i = 0; i < bodyFilterArgs.length; i++)
		{
			// The parenthesis opens before the first test and closes after the last, so a single
			// keyword still gives a balanced group.
			if(i == 0)
				sbBodyFilter.append("(");
			sbBodyFilter.append("body" + " LIKE " + "'%" + bodyFilterArgs[i] + "%'");
		
			if(i+1 < bodyFilterArgs.length) 
		    {
				if(forAnd)
				    sbBodyFilter.append(" AND ");
				else
					sbBodyFilter.append(" OR ");
			}
			else
				sbBodyFilter.append(")");
		}
		
		return sbBodyFilter;
	}
	
	public static ArrayList<TravelSms> findTickets(Context context, int searchType, Long timeOfLastScan) {
		

		String[] projection = smsColumns();
		// Tickets come only from inbox senders whose address contains a letter, and the body must
		// contain every keyword for the type.
		StringBuilder sbWhere = buildDateFilter(timeOfLastScan).append(" AND ").append(buildAddressFilter(Sms.MESSAGE_TYPE_INBOX)).append(" AND ").append(buildBodyFilter(searchType, true));
		
		Cursor cursor = querySms(context, projection, sbWhere);
		// isEmptyCursor closes an empty cursor itself, so returning here leaves nothing open.
		if(isEmptyCursor(cursor)) return null;
		
		ArrayList<TravelSms> travelSmslist = new ArrayList<TravelSms>();
		while (cursor.moveToNext()) {
			
			// Only tickets that pass isValid are kept; the rest are just logged.
			TravelSms ticket = new TravelSms(cursor, searchType);
		    if (ticket.isValid()) {
		    	travelSmslist.add(ticket);
		    	logMessage("added ticket: " + ticket.toDisplayString());
		    }
		    else {
		    	 logMessage("found invalid ticket" + ticket.toDisplayString());
		    }
		}
		
		if(!cursor.isClosed()) cursor.close();
		if(travelSmslist.size() <= 0) return null;
		
		return travelSmslist;
	} 

	public static ArrayList<BillerSms> findBills(Context context, Long timeOfLastScan) {

        String[] projection = smsColumns();
        // Two passes, over sent messages to three-character addresses and inbox messages from
        // lettered senders, feed one list.
        int[] senderTypes = {Sms.MESSAGE_TYPE_SENT, Sms.MESSAGE_TYPE_INBOX};
        ArrayList<BillerSms> billSmslist = new ArrayList<BillerSms>();

        for (int senderType : senderTypes){

            StringBuilder sbWhere = buildDateFilter(timeOfLastScan).append(" AND ")
                    .append(buildAddressFilter(senderType)).append(" AND ")
                    .append(buildBodyFilter(1, false));

            Cursor cursor = querySms(context, projection, sbWhere);
            // A failed or empty query skips only this pass, so the other sender type is still
            // scanned.
            if (isEmptyCursor(cursor)) continue;

            while (cursor.moveToNext()) {

                BillerSms bill = new BillerSms(cursor);
                // Kept only when an amount was parsed and the body has none of the excluded
                // phrases.
                if (!Utilities.isEmpty2(bill.getParsedAmount()) && !isExcludedBill(bill))
                    billSmslist.add(bill);
            }

            if(!cursor.isClosed()) cursor.close();
        }


        if(billSmslist.size() <= 0) return null;
        return billSmslist;
    }

    public static ArrayList<BillerSms> selectActiveBills(ArrayList<BillerSms> rawList) {

        if (isEmptyList(rawList)) return null;

        ArrayList<BillerSms> filteredList = new ArrayList<BillerSms>();
        for (BillerSms bill : rawList) {

            // Dates must be parsed from the body before isDueSoon reads them.
            bill.parseDates(bill.getBody());
            if (bill.isDueSoon()) filteredList.add(bill);
        }

        if (filteredList.size() <= 0) return null;
        return filteredList;

    }
	
	public static void refreshBills() {
		BillsPersistor.logSavedIds();
	}
	
	/**
	 * Writes one type-777 user-data row with no contact id, the local SMS id in data1 and the
	 * current time.
	 */
	public static void saveMetaData(int lastLocalSmsId) {

		ContentValues metaContent = new ContentValues();
		metaContent.put("ctcid", (byte[]) null);
		metaContent.put("data_type", 777);
		metaContent.put("data1", lastLocalSmsId);
		metaContent.put("update_time",System.currentTimeMillis());
		
		long rowId = ContactDatabase.getInstance().insertUserDataRow(metaContent);
		logMessage("(saveMetaData) inserted row id: " + rowId);
	}

	public static void saveLastScanTime(Long scanTime) {
		AppPreferences.putLong(lastScanTimeKey, scanTime);
	}
	
	/**
	 * A null cursor and an empty one count alike; an empty cursor is closed here, a non-empty one
	 * is left open for the caller.
	 */
	private static boolean isEmptyCursor(Cursor cursor) {
		if(cursor == null) { 
			logMessage("null cursor");
			return true; 
		}
		
		if(cursor.getCount() == 0) { 
			cursor.close(); 
			return true;
		}
		
		return false;
	}

	/**
	 * Both the body and each phrase are lower-cased, so the test ignores case.
	 */
	private static boolean isExcludedBill(BillerSms bill) {

		String[] EXCLUDED_BILLS =  {
				"not received",
				"debited",
				"PAY PW",
				"Amazon Pay"
		};

		String body = bill.getBody().toLowerCase();
		for (String keyword : EXCLUDED_BILLS) {

			if (body.contains(keyword.toLowerCase()))
				return true;
		}

		return false;
	}

	private static boolean containsBill(ArrayList<BillerSms> list, BillerSms bill) {
        for (BillerSms b : list) {
            if (BillsPersistor.isSameReminder(b, bill))
                return true;
        }
        return false;
    }
	
	private static boolean containsTicket(ArrayList<TravelSms> resultList, TravelSms newSms) {
		for(TravelSms sms : resultList) {
			if(sms.getPnr().equals(newSms.getPnr()))
				return true;
		}
		return false;
	}

	/**
	 * Builds a type-103 reminder row: the sender goes into data1 and data4, the creation time into
	 * data2, the notify time into data3 and the bill's JSON into data15.
	 */
	private static long saveBillReminder(BillerSms bill) {
				
		ContentValues remindersContent = new ContentValues();

        remindersContent.put("ctcid", (byte[]) null);
        remindersContent.put("data_type", 103);
        remindersContent.put("data1", bill.getSender());
        remindersContent.put("data2", System.currentTimeMillis()); // date created
		remindersContent.put("update_time", System.currentTimeMillis());
		
		boolean enabled = true;
		// A reminder time at or after now gives status 1 and an enabled reminder; a past time
		// gives status 4 and passes enabled false to addAutoReminder.
		if(bill.getReminderTime() >= System.currentTimeMillis()) remindersContent.put("status", 1);
		else {
			remindersContent.put("status", 4);
			enabled = false;
		}
		
		remindersContent.put("data4", bill.getSender());
		// time to notify
		remindersContent.put("data3", bill.getReminderTime()); 
		
		remindersContent.put("data13", 1); 
		// meta data is kept in data15
		String metaData = bill.toJson().toString();
		logMessage("Creating JSON for bill: " + metaData);
		remindersContent.put("data15", metaData);
		remindersContent.put("data9", 1);
		
		long reminderId = ReminderManager.getInstance().addAutoReminder(remindersContent, enabled);
		logMessage("Added reminder with id: " + reminderId);
		return reminderId;
	}

	public static Long getLastScanTime() {
		return AppPreferences.getLong2(lastScanTimeKey);
	}

	/**
	 * empty filter for other types
	 * @param i
	 * @return
	 */
	private static StringBuilder buildAddressFilter(int i) {
		StringBuilder sbFilter = new StringBuilder();
		
		switch(i) {
			case Sms.MESSAGE_TYPE_INBOX:
				// GLOB is case-sensitive and must match the whole address, so sender ids with
				// letters pass while all-digit phone numbers do not.
				sbFilter.append("address" + " GLOB " + "'*[A-z]*'"); // contains a letter
				break;
			case Sms.MESSAGE_TYPE_SENT: 
				sbFilter.append("address" + " GLOB " + "'???'"); // exactly three characters
				break;
			default: break;
		}
		
		return sbFilter;
	}

	private static StringBuilder buildDateFilter(Long timeOfLastScan) {
		StringBuilder sbFilter = new StringBuilder();
		
		// Only messages strictly newer than the cutoff match; one stamped exactly at the last scan
		// is excluded.
		sbFilter.append("date" + " > " + timeOfLastScan);
		
		return sbFilter;
	}
	
	/**
	 * Body keywords for the given search type
	 * @param searchType
	 */
	private static String[] bodyKeywords(int searchType) {
		String[] keywords = null;
		
		switch(searchType) {
			case 2: keywords = new String[]{"PNR", "TRAIN"}; break; 
			// Spaces on both sides keep these whole words, so "payment" does not match " pay ".
			case 1: keywords = new String[]{" due ", " pay "}; break;
		}
		
		return keywords;
	}

	private static String[] smsColumns() {
		return new String[]{Sms.BODY, Sms._ID, Sms.DATE, Sms.ADDRESS, Sms.THREAD_ID};
	}
	
	private static String buildIrctcText(ConversationInfo irctcSms) {
		
		TravelSms travelSms = new TravelSms(irctcSms.getMark());
	
		String trainNo = travelSms.trainNo;
		String route = travelSms.route;
		
		// With neither part the bare label is returned; train 12345 and route A-B give "IRCTC
		// (12345, A-B)".
		if(trainNo == null && route == null) return "IRCTC";
		
		StringBuilder builder =
				new StringBuilder().append("IRCTC").append(" (");
				String separator = ", ";
				// The separator is dropped without a train number, so a route alone reads "(A-B)".
				if(trainNo != null) builder.append(trainNo);
				else separator = "";
				if(route != null) builder.append(separator).append(route);
				builder.append(")");
				
		return builder.toString();
	}
	
	private static String buildBillerText(ConversationInfo billerSms) { 
		
		String billType = billerSms.getSubtitle();
		BillerSms biller = new BillerSms(billerSms.getMark());
		String amtStr = biller.getParsedAmount();
		
		// Without a parsed amount only the subtitle is shown; otherwise both go into a string
		// resource.
		if(amtStr == null) return billType;
		
		Context context = ApplicationNekt.getAppContext();
		
		return context.getString(R.string.notification_reminders_biller_formatted, billType, amtStr);
		
	}

	public static ArrayList<BillerSms> setReminders(ArrayList<BillerSms> billSmsList) {

        if (isEmptyList(billSmsList)) {
            logMessage("set reminder: nothing to set");
            return billSmsList;
        }

        ArrayList<BillerSms> updatedList = new ArrayList<BillerSms>();
		for(BillerSms bill : billSmsList) {
			long rowId = saveBillReminder(bill);
			// Each bill keeps the new reminder's id through setNotifyTime.
			bill.setNotifyTime(rowId);
			updatedList.add(bill);
		}

        if (updatedList.size() <= 0) {
            return null;
        }

		return updatedList;
	}
	
	/**
	 * separates messages carrying sms data from the result, returns a two element array
	 * first element is the list of all other messages,
	 * second element is the list of messages carrying sms data
	 * @param result
     * @return
     */
	public static Object[] partitionMessages(ArrayList<ConversationInfo> result) {
		
		if (result == null || result.size() < 1)
			return null;
		
		ArrayList<ConversationInfo> conversations = new ArrayList<ConversationInfo>();
		ArrayList<ConversationInfo> billerSms = new ArrayList<ConversationInfo>();

		for (ConversationInfo aConversation : result) {
			
			// Any conversation with a non-null mark goes to the second list, whatever that mark
			// holds.
			if(hasSmsBody(aConversation)) {
				    billerSms.add(aConversation);
            }
			else conversations.add(aConversation);
		}

		return new Object[]{conversations, billerSms};
	}

	public static boolean hasSmsBody(ConversationInfo inbox) {
		return inbox != null && inbox.getMark() != null;
	}
	
	public static void logTickets(ArrayList<TravelSms> tickets) {
		if(tickets == null || tickets.size() == 0) return; 
		for(TravelSms ticked : tickets) {
			logMessage(ticked.toDisplayString() + "");
		}
	}
	
	public static ArrayList<TravelSms> dedupeTickets(ArrayList<TravelSms> tickets) {
		
		if(tickets == null || tickets.size() == 0) 
			return null;
		
		ArrayList<TravelSms> newTickets = new ArrayList<TravelSms>();
		// filter out old ones
		for(TravelSms ticket : tickets){
			// Tickets already saved as notes are dropped, then repeats by PNR among the rest,
			// keeping the first of each.
			if(BillsPersistor.isSavedNote(ticket)) {
				logMessage("ticket already saved: " + ticket.getPnr());
				continue;
			}
            newTickets.add(ticket);
		}
		
		if(newTickets.size() == 0) return null;
		
		ArrayList<TravelSms> result = new ArrayList<TravelSms>();
		for(int i = 0; i < newTickets.size(); i++)
		{
		   if(!containsTicket(result, newTickets.get(i)))
              result.add(newTickets.get(i));
		}
		
		return result;
	}
	
	public static void saveTickets(ArrayList<TravelSms> tickets) {
		
		if(tickets == null || tickets.size() == 0) 
			return;

		for(TravelSms ticket : tickets){
			ticket.createReminder();
			// Each ticket creates its reminder first and then stores its SMS id and thread id.
			ticket.storeValue(ticket.smsId, ticket.threadId);
		}

	}
	
	public static ArrayList<BillerSms> dedupeBills(ArrayList<BillerSms> bills) {
		
		if(isEmptyList(bills))
            return null;
		
		ArrayList<BillerSms> nonExistingList = new ArrayList<BillerSms>();
		
		for(BillerSms bill: bills) {
			// already saved, do not consider.
			if(BillsPersistor.isSavedReminder(bill))
                continue;
            
            nonExistingList.add(bill);
		}
		
		if(nonExistingList.size() == 0) return null;
        // A single remaining bill needs no pairwise check.
        if(nonExistingList.size() == 1) return nonExistingList;
		
		ArrayList<BillerSms> filteredList = new ArrayList<BillerSms>();
		for(int i = 0; i < nonExistingList.size(); i++)
		{
		   // Keeps the first bill of each group that isSameReminder pairs, comparing only against
		   // bills already kept.
		   if(!containsBill(filteredList, nonExistingList.get(i)))
              filteredList.add(nonExistingList.get(i));
		}
		
		return filteredList;
	}

    public static void saveBills(ArrayList<BillerSms> bills) {

        if (isEmptyList(bills)) {
            logMessage("nothing to save");
            return;
        }

        // setReminders must run first, since it attaches each reminder id to its bill before
        // BillsPersistor saves them.
        bills = setReminders(bills);
        BillsPersistor.saveReminders(bills);
    }

    private static boolean isEmptyList(ArrayList<BillerSms> result) {
        return result == null || result.size() == 0;
    }

    private static void logMessage(String message) {
		
		String r_message = "---> SmsBillsHelper" + ": " + message;
		Utilities.log(Log.WARN, r_message);
	} 
}
