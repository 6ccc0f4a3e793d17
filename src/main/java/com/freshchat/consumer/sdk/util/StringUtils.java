/*
 * String helpers for repeating and joining with a delimiter, null-safe blank checks and
 * comparisons, URL scheme stripping, truncation, HTML parsing and web-URL matching.
 */
package com.freshchat.consumer.sdk.util;

import android.text.Html;
import android.text.Spanned;

import java.util.Locale;

public class StringUtils {
    public static String repeat(String input, String delimiter, int numTimes) {

        String prefix = "";

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < numTimes; i++) {
            // The delimiter goes before every item but the first, e.g. repeat("?", ",", 3) gives
            // "?,?,?"; zero or negative numTimes gives "".
            builder.append(prefix).append(input);
            prefix = delimiter;
        }

        return builder.toString();
    }

    public static String join(String[] input, String delimiter) {
        String prefix = "";
        StringBuilder builder = new StringBuilder();

        // An empty array yields "" and a null array throws; a null element is appended as "null".
        for (String part : input) {
            builder.append(prefix).append(part);
            prefix = delimiter;
        }

        return builder.toString();
    }

    public static boolean isBlank(String input) {
        // trim drops all leading and trailing characters up to space, so a string of tabs and
        // newlines counts as blank.
        return input == null || input.length() == 0 || input.trim().isEmpty();
    }

    public static boolean isNotBlank(String input) {
        return !isBlank(input);
    }

    public static String stripScheme(String url) {
        if (url == null) {
            return null;
        }

        String scheme;
        String strippedUrl = url.toLowerCase(Locale.ENGLISH);

        if (strippedUrl.startsWith("https://")) {
            scheme = "https://";
        } else if (strippedUrl.startsWith("http://")) {
            scheme = "http://";
        } else {
            return strippedUrl;
        }

        strippedUrl = strippedUrl.substring(scheme.length());
        return strippedUrl;
    }

    public static String truncate(String original, int downTo) {
        if (original == null) {
            return "";
        }
        // downTo must not be negative; a longer string is cut to exactly downTo characters.
        return original.length() > downTo ? original.substring(0, downTo) : original;
    }

    public static boolean isWebUrl(String input, boolean stripHtml) {
        if (isBlank(input))
            return false;

        // With stripHtml, markup is resolved first, so <b>x.com</b> is matched as plain x.com.
        String rawValue = stripHtml ? fromHtml(input).toString() : input;

        return android.support.v4.util.PatternsCompat.WEB_URL.matcher(rawValue).matches();
    }

    public static boolean equals(String left, String right) {
        // Same comparison as equalsNullSafe: two nulls are equal, a null and a non-null are not.
        return left == null ? right == null : left.equals(right);
    }

    public static Spanned fromHtml(String source) {
        return Html.fromHtml(source);
    }

    public static boolean equalsIgnoreCaseNullSafe(String left, String right) {
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    public static boolean equalsNullSafe(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }


    public static boolean notEqualsNullSafe(String left, String right) {
        return !equalsNullSafe(left, right);
    }

}
