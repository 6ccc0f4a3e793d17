/*
 * Formats an integer in the number format of the locale from LocaleHelper, falling back to plain
 * decimal digits if formatting throws or yields null.
 */
package com.freshchat.consumer.sdk.util;

import android.content.Context;

import java.text.NumberFormat;

public class NumberFormatUtils {

    public static String formatNumber(Context context, int number) {
        String formatted = null;
        try {
            formatted = NumberFormat.getInstance(LocaleHelper.getLocale(context)).format(number);
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        return formatted == null ? String.valueOf(number) : formatted;
    }

}
