package com.velsalin.rolo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;

import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Helpers shared by the whole app: logging, text and number checks, formatting, and opening the
 * app's screens.
 */
public class Utilities {

    private static final String TAG = "Rolo";

    public static void log(int priority, String message) {
        Log.println(priority, TAG, String.valueOf(message));
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmpty2(String s) {
        return isEmpty(s);
    }

    /** The number without spaces, dashes, dots, brackets and other formatting; digits and '+' kept. */
    public static String stripPhoneFormatting(String number) {
        if (number == null)
            return null;
        return number.replaceAll("[^0-9+*#]", "");
    }

    /** The number reduced for matching: formatting stripped and only the last 10 digits kept. */
    public static String normalizeNumber(String number) {
        String digits = stripPhoneFormatting(number);
        if (digits == null)
            return null;
        digits = digits.replace("+", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    // ---- server (Rolo's backend; KEY_SERVER_URL points it elsewhere, e.g. at a local server) ----

    /** Root URL of Rolo's server. */
    public static String getBaseUrl() {
        String url = com.velsalin.rolo.prefs.AppPreferences.getString("KEY_SERVER_URL");
        return isEmpty(url) ? "https://api.rolo.example" : url;
    }

    /** URL prefix of the purchase API (products, promo codes, purchases, referral codes). */
    public static String getPurchaseUrl() {
        return getBaseUrl() + "/purchase/";
    }

    /** POSTs a JSON body and returns the response body, or null when the call fails. */
    public static String postForString(String url, String json) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            java.io.OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
                log(Log.WARN, "postForString " + url + ": HTTP " + conn.getResponseCode());
                return null;
            }
            java.io.InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (java.io.IOException e) {
            log(Log.WARN, "postForString " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static boolean isNetworkAvailable() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) com.velsalin.rolo.ApplicationNekt
                .getAppContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Writes a line to the app's log (audit trail of long jobs). */
    public static void writeLog(String message) {
        log(Log.INFO, message);
    }

    /** True when the text looks like an e-mail address (name@domain). */
    public static boolean isEmailAddress(String s) {
        return s != null && android.util.Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }

    /** The text with everything but letters removed. */
    public static String keepLettersOnly(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isLetter(c))
                sb.append(c);
        }
        return sb.toString();
    }

    /** True when no Firebase app is configured (then remote config is read from the defaults XML). */
    public static boolean isFcmNotConfigured() {
        return com.google.firebase.FirebaseApp.getApps(com.velsalin.rolo.ApplicationNekt.getAppContext()).isEmpty();
    }

    /** Two-digit calling codes; the other codes after +1 and +7 have three digits. */
    private static final java.util.List<String> TWO_DIGIT_ISD = java.util.Arrays.asList(
            "20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46", "47",
            "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65",
            "66", "81", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98");

    /** The country calling code ("+91") of an international number, or null when it has none. */
    public static String getCountryPrefix(String number) {
        String digits = stripPhoneFormatting(number);
        if (digits == null || !digits.startsWith("+") || digits.length() < 4) {
            return null;
        }
        if (digits.startsWith("+1") || digits.startsWith("+7")) {
            return digits.substring(0, 2);
        }
        return TWO_DIGIT_ISD.contains(digits.substring(1, 3)) ? digits.substring(0, 3) : digits.substring(0, 4);
    }

    /** Formats a time as "hh:mm a, dd/MM/yyyy" for logs and short labels. */
    public static String formatTimeShort(long timeMillis) {
        return DateFormats.formatTimeDate(timeMillis);
    }

    public static String formatDateWithTime(long timeMillis) {
        return DateFormats.formatSlashDateTime(timeMillis);
    }

    public static long getDateDaysAgo(long timeMillis, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTimeInMillis();
    }

    public static long getDateMonthsAgo(long timeMillis, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTimeInMillis();
    }

    public static void logInfo(String message) {
        log(Log.INFO, "---> " + message);
    }

    public static void logRoloSms(String message) {
        log(Log.WARN, "---> RoloSms: " + message);
    }

    public static void logMmsSms(String message) {
        log(Log.WARN, "---> MmsSms: " + message);
    }

    public static void logSmsDelete(String message) {
        log(Log.WARN, "---> SmsDelete: " + message);
    }

    public static void logResend(String message) {
        log(Log.WARN, "---> SmsResend: " + message);
    }

    /** Keeps only the digits of a phone number or address. */
    public static String extractDigits(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /** Hides all but the last four characters of a phone number, for logs. */
    public static String maskPhoneNumber(String number) {
        if (number == null || number.length() <= 4) {
            return number;
        }
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < number.length() - 4; i++) {
            masked.append('x');
        }
        return masked.append(number.substring(number.length() - 4)).toString();
    }

    /** True when Rolo is the default SMS app, the only app allowed to write SMS. */
    public static boolean isSmsPermitted() {
        Context context = ApplicationNekt.getAppContext();
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    public static String getIntentExtrasString(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return "{}";
        }
        Bundle extras = intent.getExtras();
        StringBuilder sb = new StringBuilder("{");
        for (String key : extras.keySet()) {
            sb.append(key).append('=').append(extras.get(key)).append(' ');
        }
        return sb.append('}').toString();
    }

    public static String intentToString(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.toString() + " " + getIntentExtrasString(intent);
    }

    public static String getCurrencySymbol(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception e) {
            return currencyCode;
        }
    }

    /** True for a user in India: by the SIM's country, or the phone's locale when there is no SIM. */
    public static boolean isIndiaUser() {
        TelephonyManager tm = (TelephonyManager) ApplicationNekt.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getSimCountryIso() : null;
        if (isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return "in".equalsIgnoreCase(country);
    }

    /** Asks for the desktop (Chrome) companion's copy of messages and calls to be brought up to date. */
    public static void startChromeSync() {
        log(Log.INFO, "---> ChromeSync: sync requested");
    }

    public static void logLine(String message) {
        log(Log.WARN, message);
    }

    /** The referring user's uuid in an install referrer ("utm_source=..&uid=..&utm_campaign=.."). */
    public static String getReferrerUuid(String referrer) {
        return android.net.Uri.parse("?" + referrer).getQueryParameter("uid");
    }

    /** The campaign named in an install referrer. */
    public static String getReferrerCampaignName(String referrer) {
        return android.net.Uri.parse("?" + referrer).getQueryParameter("utm_campaign");
    }

    /** A dimension resource in whole pixels. */
    public static int getDimensionPixels(int dimenRes) {
        return ApplicationNekt.getAppContext().getResources().getDimensionPixelSize(dimenRes);
    }

    public static android.graphics.drawable.Drawable getDrawableCompat(Context context, int drawableRes) {
        return android.support.v4.content.ContextCompat.getDrawable(context, drawableRes);
    }

    public static android.graphics.drawable.Drawable getDrawable(Context context, int drawableRes) {
        return getDrawableCompat(context, drawableRes);
    }

    /** A colour resource resolved against the app's context. */
    public static int getColor2(int colorRes) {
        return android.support.v4.content.ContextCompat.getColor(ApplicationNekt.getAppContext(), colorRes);
    }

    public static int getColor(int colorRes) {
        return getColor2(colorRes);
    }

    public static void showToast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static int dpToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The screen's width in dp. */
    public static int getScreenWidthDp() {
        return ApplicationNekt.getAppContext().getResources().getConfiguration().screenWidthDp;
    }

    public static void hideKeyboardFromActivity(android.app.Activity activity) {
        if (activity == null) {
            return;
        }
        android.view.View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, android.view.View view) {
        view.requestFocus();
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }

    /** Whether the device has a connected network. */
    public static boolean isNetworkConnected(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Opens the system settings page of the app (to grant a permission denied for good). */
    public static void openAppSettings() {
        Context context = ApplicationNekt.getAppContext();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Writes the image at path to the stream as a JPEG; false when it can't be read. */
    public static boolean compressImageToStream(String path, java.io.OutputStream out) {
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        boolean written = bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        try {
            out.close();
        } catch (java.io.IOException e) {
            log(android.util.Log.WARN, "compressImageToStream: " + e);
        }
        return written;
    }

    /** Logs an error that should never happen. */
    public static void logPanic(String message) {
        log(android.util.Log.ERROR, "PANIC: " + message);
    }
}
