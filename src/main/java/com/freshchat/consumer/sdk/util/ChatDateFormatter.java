/*
 * Formats chat message times and second counts into short display strings. The three date
 * formatters are built on first use with the locale LocaleHelper gives for the context, then kept
 * in static fields that every caller shares until clearCache drops them. Until clearCache runs, a
 * locale change has no effect. formatTimestamp picks one of the formatters by the message's age,
 * and isDifferentDay compares calendar dates in the default time zone.
 */
package com.freshchat.consumer.sdk.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ChatDateFormatter {

    private static SimpleDateFormat timeFormat;

    private static SimpleDateFormat dateFormat;

    private static SimpleDateFormat dateTimeFormat;

    /**
     * Builds the 12-hour clock formatter (for example 09:05 PM) once; later calls return the
     * cached instance whatever context they pass.
     */
    private static SimpleDateFormat getTimeFormat(Context context) {
        if (timeFormat == null) {
            Locale locale = LocaleHelper.getLocale(context);
            timeFormat = new SimpleDateFormat("hh:mm a", locale);
        }
        return timeFormat;
    }

    private static SimpleDateFormat getDateFormat(Context context) {
        if (dateFormat == null) {
            Locale locale = LocaleHelper.getLocale(context);
            dateFormat = new SimpleDateFormat("MMM dd", locale);
        }
        return dateFormat;
    }

    public static String formatTimestamp(Context context, long timestamp, boolean isFullDate) {
        SimpleDateFormat sdf;
        long currentTimeInMillis = new GregorianCalendar().getTimeInMillis();
        long diff = currentTimeInMillis - timestamp;
        // Any timestamp less than a day old shows only the time, and so does a future one, since
        // its diff is negative. For example, a message 3 hours old uses hh:mm a, while one 30
        // hours old uses MMM dd, or MMM dd, hh:mm a when isFullDate is set.
        if (diff < 24 * 60 * 60 * 1000) {
            sdf = getTimeFormat(context);

        } else if (isFullDate) {
            sdf = getDateTimeFormat(context);
        } else {
            sdf = getDateFormat(context);
        }
        // The zone is set again on each call because the formatter instance is shared, so output
        // follows the device's current default zone.
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date(timestamp));
    }

    private static SimpleDateFormat getDateTimeFormat(Context context) {
        if (dateTimeFormat == null) {
            Locale locale = LocaleHelper.getLocale(context);
            dateTimeFormat = new SimpleDateFormat("MMM dd',' hh:mm a", locale);

        }
        return dateTimeFormat;
    }

    /**
     * Comparing day, month and year together means the same date in two different years counts as
     * a different day.
     */
    public static boolean isDifferentDay(long timeInMillis1, long timeInMillis2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(timeInMillis1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(timeInMillis2);

        return calendar1.get(Calendar.DAY_OF_MONTH) != calendar2.get(Calendar.DAY_OF_MONTH) ||
                calendar1.get(Calendar.MONTH) != calendar2.get(Calendar.MONTH) ||
                calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR);
    }

    public static void clearCache() {
        timeFormat = null;
        dateFormat = null;
        dateTimeFormat = null;
    }

    /**
     * Asks for the date-and-time form for entries older than a day.
     */
    public static String formatTime(Context context, long timestampInMillis) {
        return formatTimestamp(context, timestampInMillis, true);
    }

    public static String formatDuration(int duration) {
        // Formats a number of seconds as mm:ss
        if (duration > 0) {
            // For example, 125 seconds gives minute 2 and seconds |120 - 125| = 5, so the result
            // is 02:05. Minutes are not capped, so 3700 seconds gives 61:40.
            int minute = duration / 60;
            int seconds = Math.abs(minute * 60 - duration);

            StringBuilder stringBuilder = new StringBuilder();

            if (minute < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(minute);
            stringBuilder.append(":");
            if (seconds < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(seconds);
            return stringBuilder.toString();
        } else {
            // Zero and negative durations both show as 00:00.
            return "00:00";
        }
    }
}
