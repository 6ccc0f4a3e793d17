/*
 * Extracts ticket details from an SMS body (PNR, train number, journey date and time, route,
 * passenger and seat) and saves or restores them as versioned JSON. The cursor constructor loads
 * the raw row, splits the body on commas and runs each parser, while the string constructor reads
 * back what toJson wrote. An instance is valid only when a PNR, a train number and a journey date
 * were found. Only type 2 is parsed, which isTravel and isTravelJson also test. createReminder
 * stores the JSON inside a reminder through ReminderManager.
 */
package com.velsalin.rolo.ui.support;

import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelSms {
    public int smsType;
    public String body;
    public String pnr;
    public String trainNo;
    public long journeyDate;
    public String route;
    public String passengers;

    /**
     * Set by either constructor: a type other than 2, a missing required field, or unreadable JSON
     * marks the instance invalid.
     */
    private boolean invalid = false;

    public Long reminderId;
    public String journeyTime;
    public String seatInfo;
    public String threadId;
    public int smsId;
    public String address;
    public long receivedDate;
    /**
     * Key names shared by toJson, the JSON constructor and isTravelJson; changing one stops stored
     * JSON from being read back.
     */
    private static String SRC_DEST_KEY = "parsed_src_dest";
    private static String PASSENGER_INFO_KEY = "parsed_passenger_info";
    private static String SEAT_INFO_KEY = "parsed_seat_info";
    private static String VERSION_KEY = "version";
    private static String TYPE_KEY = "bulk_sms_type";
    private static String THREAD_ID_KEY = "thread_id";
    private static String ORIG_MSG_KEY = "orig_sms_msg";
    private static String SMS_ID_KEY = "sms_id";
    private static String RECD_DATE_KEY = "sms_recd_date";
    private static String FROM_ADDR_KEY = "sms_from_addr";
    private static String PNR_KEY = "parsed_pnr";
    private static String TRAIN_NO_KEY = "parsed_train_no";
    private static String JOURNEY_DATE_KEY = "parsed_date_of_journey";
    private static String JOURNEY_TIME_KEY = "parsed_time_of_journey";
    private String[] tokens;

    public TravelSms(Cursor smsCursor, int smsType) {
        loadFromCursor(smsCursor, smsType); // we need to first load other variable for
        // the internal parsing functions
        if (smsType == 2) {
            // Must run before parseSeat and parsePassengers, which iterate over the tokens field
            // rather than their argument.
            tokens = splitTokens(body);
            pnr = parsePnr(body);
            trainNo = parseTrainNo(body);
            journeyDate = parseJourneyDate(body);
            journeyTime = parseJourneyTime(body);
            route = parseRoute(body);
            passengers = parsePassengers(body);
            seatInfo = parseSeat(body);
            // A body with a PNR and a train number but two date-like strings still fails, because
            // parseJourneyDate then returns -1.
            invalid = Utilities.isEmpty2(pnr) || Utilities.isEmpty2(trainNo) || journeyDate < 0;
        } else {
            invalid = true;
        }
    }

    public TravelSms(String savedJson) {
        try {
            JSONObject obj = new JSONObject(savedJson);
            // getInt throws when the version key is missing, and the catch below turns that into
            // invalid. A present but different version returns early with the parsed fields unset.
            int version = obj.getInt(VERSION_KEY);
            if (version != 1) {
                log("PANIC: failed converting to JSON, unknown version: " + version);
                invalid = true;
                return;
            }
            smsType = obj.getInt(TYPE_KEY);
            threadId = obj.getString(THREAD_ID_KEY);
            smsId = obj.getInt(SMS_ID_KEY);
            body = obj.getString(ORIG_MSG_KEY);
            address = obj.getString(FROM_ADDR_KEY);
            receivedDate = obj.getLong(RECD_DATE_KEY);

            // pnr, trainNo and journeyDate are required here, while time, route, passengers and
            // seat fall back to null. org.json's put removes a key when given null, so those
            // optional fields come back as null, but a null pnr or train number makes this read
            // fail.
            pnr = obj.getString(PNR_KEY);
            trainNo = obj.getString(TRAIN_NO_KEY);
            journeyDate = obj.getLong(JOURNEY_DATE_KEY);
            journeyTime = obj.optString(JOURNEY_TIME_KEY, null);
            route = obj.optString(SRC_DEST_KEY, null);
            passengers = obj.optString(PASSENGER_INFO_KEY, null);
            seatInfo = obj.optString(SEAT_INFO_KEY, null);
        } catch (JSONException e) {
            invalid = true;
            log("Exception reading JSON object: " + e.getMessage() + " " +
                    e.getStackTrace());
        }
    }

    private ArrayList<Long> parseDates(ArrayList<String> maybeDates) {
        // For each candidate the formats are tried in this order, and the first that parses wins.
        return parseDatesWithFormats(maybeDates,
                new String[]{"dd-MM-yy", "dd/MM/yy",
                        "dd-MM-yyyy", "dd/MM/yyyy"});
    }

    private ArrayList<Long> parseDatesWithFormats(ArrayList<String> maybeDates, String[] formats) {
        ArrayList<Long> retVal = new ArrayList<Long>();
        for (String maybe : maybeDates) {
            for (String format : formats) {
                Date d = DateFormats.parseTravelSmsDate(maybe, format);
                if (d != null) {
                    retVal.add(d.getTime());
                    // The break keeps at most one value per candidate, so the result never holds
                    // more entries than maybeDates.
                    break;
                }
            }
        }
        // Returns null instead of an empty list when nothing parses, which parseJourneyDate checks
        // for.
        return retVal.size() > 0 ? retVal : null;
    }

    private void loadFromCursor(Cursor smsCursor, int smsType) {
        int body_c = smsCursor.getColumnIndex("body");
        int id_c = smsCursor.getColumnIndex("_id");
        int date_c = smsCursor.getColumnIndex("date");
        int address_c = smsCursor.getColumnIndex("address");
        int thread_id_c = smsCursor.getColumnIndex("thread_id");
        // The cursor must already be on the wanted row; this method reads the current row without
        // moving it.
        body = smsCursor.getString(body_c);
        smsId = smsCursor.getInt(id_c);
        receivedDate = smsCursor.getLong(date_c);
        address = smsCursor.getString(address_c);
        // A null address or the text "Unknown sender" in any letter case becomes "Unknown". Spaces
        // are then removed, so "AB CD" becomes "ABCD".
        if (address == null || address.equalsIgnoreCase("Unknown sender")) {
            address = "Unknown";
        }
        address = address.replaceAll(" ", "");
        threadId = smsCursor.getString(thread_id_c);
        this.smsType = smsType;

    }

    /**
     * True only when the JSON parses and its type key holds 2, the value toJson writes; null,
     * malformed JSON or a missing key gives false.
     */
    public static boolean isTravelJson(String jsonString) {
        if (jsonString == null) {
            return false;
        }
        try {
            JSONObject savedSms = new JSONObject(jsonString);
            int smsType = savedSms.getInt(TYPE_KEY);
            if (smsType == 2) {
                return true;
            }
        } catch (JSONException e) {
            logStatic("isTravelJson, exception: " + e.getMessage());
        }
        return false;
    }

    private String[] splitTokens(String body) {
        tokens = body.split(",");
        if (tokens == null || tokens.length == 0) {
            tokens = null;
        }
        return tokens;
    }

    private String parseSeat(String body) {
        // any token which begins with capital letters and are followed
        // by numbers is considered ticket info
        for (String token : tokens) {
            // Tokens containing ':', '-' or '/' are skipped. In an eligible token, a letter-digit
            // code such as "B12" or "WL12" is returned first. Only when no code matches does a WL
            // or RAC text return that marker; otherwise the search moves to the next token.
            if (!token.contains(":") && !token.contains("-") && !token.contains("/")) {
                Pattern p = Pattern.compile("(?:|\\\\s+)([A-Z]{1,2}[0-9]{1,2})");
                Matcher m = p.matcher(token);
                if (m.find()) return m.group(1);
                if (token.contains("WL")) {
                    return "WL";
                } else if (token.contains("RAC")) {
                    return "RAC";
                }
            }
        }
        return null;
    }

    private String parsePassengers(String body) {
        // the first token without ':', '-' or '/' that has several words is taken as passenger name
        if (tokens == null) {
            return null;
        }
        for (String token : tokens) {
            if (!token.contains(":") && !token.contains("-") && !token.contains("/")) {
                // Token "AB CD EF" gives "AB CD" because the first word has fewer than three
                // characters, while "ABCD EF" gives "ABCD". A leading space splits " AB CD" into
                // "", "AB" and "CD", giving " AB". Single-word tokens are skipped.
                String[] parts = token.split(" ");
                if (parts.length > 1) {
                    if (parts[0].length() >= 3) {
                        return parts[0];
                    }
                    return parts[0] + " " + parts[1];
                }
            }
        }
        return null;
    }

    private String parseRoute(String body) {
        String answer = null;
        try {
            // source/destination pair in matcher.group(0)
            Pattern pattern = Pattern.compile("([A-z]{2,4})[\\/-]{1}([A-z]{2,4})");
            Matcher matcher;
            matcher = pattern.matcher(body);
            if (matcher.find()) {
                answer = matcher.group(0);
            }
        } catch (Exception e) {
            log("Exception extracting PNR: " + e.getMessage());
        }
        return answer;
    }

    private String parseJourneyTime(String body) {
        String answer = null;
        try {
            // Group 2 is the time after a DEP label, so "Dep: 10:30" yields "10:30". Case is
            // ignored, and the separator may be ':', '-' or nothing.
            Pattern pattern = Pattern.compile("(?i)(?:(?:DEP)\\.?\\s*)(:|-|)\\s*(\\d+(:\\d+)?(,\\d+)?)");
            Matcher matcher;
            matcher = pattern.matcher(body);
            if (matcher.find()) {
                answer = matcher.group(2);
            }
        } catch (Exception e) {
            log("Exception extracting PNR: " + e.getMessage());
        }
        return answer;
    }

    private String parsePnr(String body) {
        String answer = null;
        try {
            // Group 3 holds the digits, so "PNR-123" and "pnr. 123" both give "123".
            Pattern pattern = Pattern.compile("(?i)((?:PNR)\\.?\\s*)(:|-|)\\s*(\\d+)");
            Matcher answer2;
            answer2 = pattern.matcher(body);
            if (answer2.find()) {
                answer = answer2.group(3);
            }
            return answer;
        } catch (Exception e) {
            log("Exception extracting PNR: " + e.getMessage());
        }
        return answer;
    }

    private Long saveReminder() {
        // add the ticket as an automatic reminder
        ContentValues values = new ContentValues();
        values.put("ctcid", (byte[]) null);
        values.put("data_type", 103);
        values.put("data1", address);
        values.put("data2", System.currentTimeMillis());
        values.put("update_time", System.currentTimeMillis());

        // determine status
        boolean scheduleReminder = journeyDate >= System.currentTimeMillis();
        int status = scheduleReminder ? 1
                : 4;
        values.put("status", status);

        values.put("data4", address);
        // data3 holds reminderTime, computed from journeyDate with a count of 1. data15 carries
        // the full ticket JSON from toJson, which the string constructor can read again.
        values.put("data3", reminderTime());
        values.put("data13", 1);
        String billItemJson = toJson().toString();
        log("Creating JSON for ticket: " + billItemJson);
        values.put("data15", billItemJson);
        values.put("data9", 1);
        long id = ReminderManager.getInstance().addAutoReminder(values, scheduleReminder);
        log("Added reminder with id: " + id);
        return id;
    }


    private String parseTrainNo(String body) {
        String answer = null;
        try {
            // Group 2 is the number after a TRAIN label, so "Train: 12345" or "TRAIN-12345" gives
            // "12345"; comma-joined digit groups stay part of the match.
            Pattern pattern = Pattern.compile("(?i)(?:(?:TRAIN)\\.?\\s*)(:|-|)\\s*(\\d+(:?,\\d+)?(,\\d+)?)");
            Matcher answer2;
            answer2 = pattern.matcher(body);
            if (answer2.find()) {
                answer = answer2.group(2);
            }
        } catch (Exception e) {
            log("Exception extracting PNR: " + e.getMessage());
        }
        return answer;
    }

    private long parseJourneyDate(String body) {
        ArrayList<String> maybe_dates = new ArrayList<String>();
        // Any d-m-y shaped text with '/' or '-' separators and a two- to four-digit year counts as
        // a candidate, even if it is not a real calendar date.
        String maybe_date_pattern = "[0-9]{1,2}[\\/-]{1}[0-9]{1,2}[\\/-]{1}[0-9]{2,4}";
        Pattern pattern = Pattern.compile(maybe_date_pattern);
        Matcher m = pattern.matcher(body);
        while (m.find()) {
            maybe_dates.add(m.group());
        }

        // Zero candidates or more than one both return -1, which marks the instance invalid in the
        // constructor.
        if (maybe_dates.size() != 1) {
            return -1;
        }
        // get all the valid dates
        ArrayList<Long> validDates = parseDates(maybe_dates);
        if (validDates == null) {
            log("No dates converted");
            return -1;
        }
        if (validDates.size() != maybe_dates.size()) {
            log("Not all dates converted");
        }

        return validDates.get(0).longValue();
    }

    private Long reminderTime() {
        return Utilities.getDateDaysAgo(journeyDate, 1);
    }


    private static void logStatic(String msg) {
        Utilities.log(5, "---> " + TravelSms.class.getSimpleName() + ": " + msg);
    }

    private void log(String msg) {
        Utilities.log(5, "---> " + TravelSms.class.getSimpleName() + ": " + msg);
    }

    public String toDisplayString() {
        // The journey date is formatted through Utilities.formatDateWithTime, and null fields
        // print as "null".
        return String.format("\n\n%s\nPNR[%s] Train[%s] Dep[%s] Time[%s] Route[%s] Passenger[%s] seat[%s]\n",
                body, pnr, trainNo, Utilities.formatDateWithTime(journeyDate), journeyTime, route, passengers, seatInfo);
    }

    public void storeValue(int id, String smsMessageString) {
        BillsPersistor.saveIds("" + id, smsMessageString);
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(VERSION_KEY, 1);
            obj.put(TYPE_KEY, 2);
            obj.put(THREAD_ID_KEY, threadId);
            obj.put(SMS_ID_KEY, smsId);
            obj.put(ORIG_MSG_KEY, body);
            obj.put(RECD_DATE_KEY, receivedDate);
            obj.put(FROM_ADDR_KEY, address);

            obj.put(PNR_KEY, pnr);
            obj.put(TRAIN_NO_KEY, trainNo);
            obj.put(JOURNEY_DATE_KEY, journeyDate);
            obj.put(JOURNEY_TIME_KEY, journeyTime);
            obj.put(SRC_DEST_KEY, route);
            obj.put(PASSENGER_INFO_KEY, passengers);
            obj.put(SEAT_INFO_KEY, seatInfo);
        } catch (JSONException e) {
            log("Exception writing to JSON: " + e.getMessage());
            return null;
        }
        return obj;
    }

    public boolean isValid() {
        return !invalid;
    }

    public String getPnr() {
        return pnr;
    }

    public void createReminder() {
        // Each call adds another reminder; nothing here checks whether reminderId is already set.
        reminderId = saveReminder();
    }

    public boolean isTravel() {
        return smsType == 2;
    }

    public void persist() {
        BillsPersistor.removeIds("" + smsId, threadId);
    }
}
