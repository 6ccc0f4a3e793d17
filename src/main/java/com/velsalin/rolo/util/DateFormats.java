/*
 * Keeps one shared SimpleDateFormat per layout as static state, and wraps them in helpers that
 * format display strings and file names and parse dates from several outside formats. Every
 * formatter starts with a 12-hour pattern and the default locale. applyTimeFormat rewrites the
 * nine formatters that show an hour to match the device's 24-hour setting, so the time helpers
 * follow that setting only after it has run. Parse helpers catch ParseException, log the input and
 * return a fallback that differs per source: the epoch, the current time or null. Some helpers
 * change a formatter's pattern, leniency or zone, and the change stays on the shared instance for
 * later calls.
 */
package com.velsalin.rolo.util;

import android.text.format.DateFormat;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats {

    /**
     * Starts as a zero-padded 12-hour pattern, and applyTwentyFourHourPatterns swaps it for HH:mm.
     * Locale.getDefault() is read once, when the class loads, for this formatter and every other
     * default-locale formatter.
     */
    private static SimpleDateFormat shortTimeFormat =
            new SimpleDateFormat("hh:mm a", Locale.getDefault());
    private static SimpleDateFormat compactTimeFormat =
            new SimpleDateFormat("h:mm a", Locale.getDefault());
    private static SimpleDateFormat compactDateFormat =
            new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static SimpleDateFormat facebookDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    private static SimpleDateFormat twitterDateFormat =
            new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    private static SimpleDateFormat isoDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static SimpleDateFormat gmailDateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    /**
     * The quoted 'Z' is matched as a literal letter, not read as an offset, so the zone that
     * parseYahooDate sets decides how the fields are read.
     */
    private static SimpleDateFormat yahooDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss'Z'", Locale.getDefault());
    private static SimpleDateFormat monthDayYearFormat =
            new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    private static SimpleDateFormat dayMonthFormat =
            new SimpleDateFormat("d MMM", Locale.getDefault());
    public static SimpleDateFormat timeFormat =
            new SimpleDateFormat("h:mm a", Locale.getDefault());
    public static SimpleDateFormat weekdayTimeFormat =
            new SimpleDateFormat("EEE, h:mm a", Locale.getDefault());
    public static SimpleDateFormat dayOfMonthFormat =
            new SimpleDateFormat("d", Locale.getDefault());
    public static SimpleDateFormat monthYearTimeFormat =
            new SimpleDateFormat(" MMM yyyy, h:mm a", Locale.getDefault());
    public static SimpleDateFormat monthTimeFormat =
            new SimpleDateFormat(" MMM, h:mm a", Locale.getDefault());
    public static SimpleDateFormat monthFormat =
            new SimpleDateFormat(" MMM", Locale.getDefault());
    public static SimpleDateFormat monthYearFormat =
            new SimpleDateFormat(" MMM yyyy", Locale.getDefault());
    public static SimpleDateFormat weekdayFormat =
            new SimpleDateFormat("EEE", Locale.getDefault());
    public static SimpleDateFormat monthDayFormat =
            new SimpleDateFormat("MMM d", Locale.getDefault());
    public static SimpleDateFormat monthYearShortFormat =
            new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    /**
     * formatDateWithLabel overwrites this pattern with a date pattern, and both apply* methods set
     * it back to a time pattern, so its output depends on which of them ran last.
     */
    private static SimpleDateFormat pickerTimeFormat =
            new SimpleDateFormat("h:mm a", Locale.getDefault());
    private static SimpleDateFormat slashDateTimeFormat =
            new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
    private static SimpleDateFormat timeDateFormat =
            new SimpleDateFormat("hh:mm a, dd/MM/yyyy", Locale.getDefault());
    private static SimpleDateFormat fileTimestampFormat =
            new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
    /**
     * parseTravelSmsDate applies the caller's pattern before each parse, so this starting pattern
     * is never used for parsing.
     */
    private static SimpleDateFormat travelSmsDateFormat =
            new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
    /**
     * Kept apart from travelSmsDateFormat because parseBillerSmsDate makes this instance strict. A
     * shared instance would carry that strictness into travel parses.
     */
    private static SimpleDateFormat billerSmsDateFormat =
            new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
    /**
     * SS prints milliseconds with at least two digits but never truncates them: 7 ms gives 07 and
     * 123 ms gives 123. Results are therefore 14 or 15 characters long.
     */
    private static SimpleDateFormat compactTimestampFormat =
            new SimpleDateFormat("ddMMyyHHmmssSS", Locale.US);

    /**
     * Formats time in milliseconds from jan 1970 as a short time (hh:mm am/pm, or HH:mm in 24 hour mode)
     */
    public static String formatShortTime(long timeMillis) {
        return shortTimeFormat.format(new Date(timeMillis));
    }

    public static String formatCompactTimestamp(Long timeMillis) {
        // DateFormat.format(Object) treats the Long as epoch milliseconds. A null argument is
        // neither a Date nor a Number, so it is rejected with IllegalArgumentException.
        return compactTimestampFormat.format(timeMillis);
    }

    /**
     * Formats the date with the label placed right after the day
     */
    public static String formatDateWithLabel(String label, long timeMillis) {
        // The label is wrapped in single quotes so its letters print literally and are not read as
        // pattern symbols. For example, label th on day 5 gives 5th followed by the short month
        // and the year. A quote inside the label would close the literal early.
        if (!Utilities.isEmpty2(label)) {
            pickerTimeFormat.applyPattern("d'" + label + "' MMM, yyyy");
        } else {
            pickerTimeFormat.applyPattern("d MMM, yyyy");
        }
        return pickerTimeFormat.format(new Date(timeMillis));
    }

    public static Date parseFacebookDate(String input) {
        Date result = null;
        try {
            // On failure this returns Date(0), never null, so callers can detect a failed parse
            // only by the epoch value.
            result = facebookDateFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Failed to convert facebook date format . input = " + input);
            Utilities.log(Log.WARN, "Failed message - " + e.getLocalizedMessage());
            result = new Date(0);
        }
        return result;
    }

    public static Date parseTravelSmsDate(String input, String format) {
        Date result = null;
        try {
            // The caller's pattern stays on the shared instance after the call. Parsing here stays
            // lenient, so out-of-range fields roll over: day 32 of month 01 under dd-MM-yy becomes
            // the first of month 02.
            travelSmsDateFormat.applyPattern(format);
            result = travelSmsDateFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Failed to convert travel sms date format . input = " + input);
            Utilities.log(Log.WARN, "Failed message - " + e.getLocalizedMessage());
            result = null;
        }
        return result;
    }

    public static void applyTimeFormat() {
        // Reads the device's 12/24-hour preference through the application context. Nothing here
        // reacts when that preference changes, so the method must be called again afterwards.
        if (DateFormat.is24HourFormat(ApplicationNekt.getAppContext())) {
            applyTwentyFourHourPatterns();
        } else {
            applyTwelveHourPatterns();
        }
    }

    /**
     * @return true if these are the same day
     */
    public static boolean isSameDay(long time1, long time2) {
        // Compares calendar days by formatting both instants as yyyyMMdd in the default zone taken
        // at class load. For example, 23:59 and 00:01 the next morning give different strings, so
        // the result is false.
        return compactDateFormat.format(new Date(time1))
                .equals(compactDateFormat.format(new Date(time2)));
    }

    public static String formatCompactTime(long timeMillis) {
        return compactTimeFormat.format(new Date(timeMillis));
    }

    public static Date parseTwitterDate(String input) {
        Date result = null;
        try {
            result = twitterDateFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Failed to convert twitter date format . input = " + input);
            Utilities.log(Log.WARN, "Failed message - " + e.getLocalizedMessage());
            result = new Date(0);
        }
        return result;
    }

    public static Date parseBillerSmsDate(String input, String format) {
        Date result = null;
        try {
            billerSmsDateFormat.applyPattern(format);
            // Strict mode makes out-of-range fields fail instead of rolling over, so 32-01-24
            // under dd-MM-yy returns null. Both this flag and the pattern stay set on the shared
            // instance.
            billerSmsDateFormat.setLenient(false);
            result = billerSmsDateFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Failed to convert biller sms date format . input = " + input);
            Utilities.log(Log.WARN, "Failed message - " + e.getLocalizedMessage());
            result = null;
        }
        return result;
    }

    /**
     * Changes only the hour fields and keeps each formatter's date parts. This method must cover
     * the same nine formatters as applyTwelveHourPatterns so that switching modes back and forth
     * stays symmetric.
     */
    private static void applyTwentyFourHourPatterns() {
        shortTimeFormat.applyPattern("HH:mm");
        compactTimeFormat.applyPattern("H:mm");
        timeFormat.applyPattern("H:mm");
        weekdayTimeFormat.applyPattern("EEE, H:mm");
        monthYearTimeFormat.applyPattern(" MMM yyyy, H:mm");
        monthTimeFormat.applyPattern(" MMM, H:mm");
        pickerTimeFormat.applyPattern("H:mm");
        slashDateTimeFormat.applyPattern("MM/dd/yyyy HH:mm");
        timeDateFormat.applyPattern("HH:mm, dd/MM/yyyy");
    }

    public static String formatIsoDate(long time) {
        // No zone or offset is written, so the string cannot be turned back into an instant
        // without knowing the default zone.
        return isoDateFormat.format(new Date(time));
    }

    public static Date parseGmailDate(String input) {
        Date result = null;
        try {
            result = gmailDateFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Failed to convert gmail date format . input = " + input);
            Utilities.log(Log.WARN, "Failed message - " + e.getLocalizedMessage());
            // Falls back to the current time rather than the epoch, so to callers a failed parse
            // looks like a fresh date.
            result = new Date();
        }
        return result;
    }

    private static void applyTwelveHourPatterns() {
        shortTimeFormat.applyPattern("hh:mm a");
        compactTimeFormat.applyPattern("h:mm a");
        timeFormat.applyPattern("h:mm a");
        weekdayTimeFormat.applyPattern("EEE, h:mm a");
        monthYearTimeFormat.applyPattern(" MMM yyyy, h:mm a");
        monthTimeFormat.applyPattern(" MMM, h:mm a");
        pickerTimeFormat.applyPattern("h:mm a");
        slashDateTimeFormat.applyPattern("MM/dd/yyyy hh:mm a");
        timeDateFormat.applyPattern("hh:mm a, dd/MM/yyyy");
    }

    public static String formatMonthDayYear(long timeMillis) {
        return monthDayYearFormat.format(new Date(timeMillis));
    }

    public static Date parseYahooDate(String input) {
        Date result = null;
        try {
            // The zone is set on every call. Because the quoted Z carries no offset, the
            // wall-clock fields are read as time in the zone named IST.
            yahooDateFormat.setTimeZone(TimeZone.getTimeZone("IST"));
            result = yahooDateFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Failed to convert yahoo date format . input = " + input);
            Utilities.log(Log.WARN, "Failed message - " + e.getLocalizedMessage());
            result = new Date();
        }
        return result;
    }

    public static String formatSlashDateTime(long timeMillis) {
        return slashDateTimeFormat.format(new Date(timeMillis));
    }

    public static String formatTimeDate(long timeMillis) {
        return timeDateFormat.format(new Date(timeMillis));
    }

    public static String formatFileTimestamp(long timeMillis) {
        // Uses underscores with no spaces or colons, and the year-first order makes the names sort
        // by time as plain strings.
        return fileTimestampFormat.format(new Date(timeMillis));
    }
}
