package com.velsalin.rolo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ShareCard;
import com.velsalin.rolo.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import android.app.Activity;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.ui.activities.ActivityAttachmentDetail;

/**
 * Helpers shared by the whole app: logging, text and number checks, formatting, and opening the
 * app's screens.
 */
public class Utilities {

    private static final String TAG = "Rolo";
    /** The app's last log lines, which the diagnostics sent from Settings > Advanced carry. */
    private static final java.util.ArrayDeque<String> recentLog = new java.util.ArrayDeque<>();

    public static void log(int priority, String message) {
        Log.println(priority, TAG, String.valueOf(message));
        String line = android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())
                + " " + priority + " " + message;
        synchronized (recentLog) {
            if (recentLog.size() == 1000) {
                recentLog.removeFirst();
            }
            recentLog.addLast(line);
        }
    }

    /** The app's last log lines (at most 1000), oldest first, one a line. */
    public static String getRecentLog() {
        synchronized (recentLog) {
            return android.text.TextUtils.join("\n", recentLog);
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmpty2(String s) {
        return isEmpty(s);
    }

    /** True when two history rows belong to the same known contact (and so are shown as one group). */
    public static boolean isSameGroup(String contactId1, String contactId2) {
        return !isEmpty(contactId1) && contactId1.equals(contactId2);
    }

    /** Logs like log(); the form some callers use. */
    public static void lg(int priority, String message) {
        log(priority, message);
    }

    /** The two-letter code of the phone's language, e.g. "en". */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /** True for a missing value. */
    public static boolean isNull(Object o) {
        return o == null;
    }

    /** The call log's call type (CallLog.Calls.TYPE) as the app's CallType. */
    public static com.velsalin.rolo.calllog.CallType getCallType(int type) {
        switch (type) {
            case android.provider.CallLog.Calls.INCOMING_TYPE:
            case android.provider.CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                return com.velsalin.rolo.calllog.CallType.INCOMING;
            case android.provider.CallLog.Calls.OUTGOING_TYPE:
                return com.velsalin.rolo.calllog.CallType.OUTGOING;
            case android.provider.CallLog.Calls.MISSED_TYPE:
            case android.provider.CallLog.Calls.REJECTED_TYPE:
            case android.provider.CallLog.Calls.BLOCKED_TYPE:
                return com.velsalin.rolo.calllog.CallType.MISSED;
            default:
                return com.velsalin.rolo.calllog.CallType.INVALID;
        }
    }

    /** The call log's type code of a CallType, as getCallType() reads it back; 0 for none. */
    public static int getCallTypeCode(com.velsalin.rolo.calllog.CallType type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case INCOMING:
                return android.provider.CallLog.Calls.INCOMING_TYPE;
            case OUTGOING:
                return android.provider.CallLog.Calls.OUTGOING_TYPE;
            case MISSED:
                return android.provider.CallLog.Calls.MISSED_TYPE;
            default:
                return 0;
        }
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

    /** Root URL of the user API (messages between Rolo users). */
    public static String getRoloUserUrl() {
        return getBaseUrl() + "/user";
    }

    /** Root URL of the sync API (backups, business cards). */
    public static String getSyncUrl() {
        return getBaseUrl() + "/sync";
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

    /** The first import of the phone's contacts is done: the setup moves on to its contacts-imported stage (104). */
    public static void markSyncCompleted() {
        if (AppPreferences.getSystemSetup() < 104)
            AppPreferences.setSystemSetup(104);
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

    /** Screen width in pixels. */
    public static int getScreenWidthPx() {
        return ApplicationNekt.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    public static int getScreenHeightPx() {
        return ApplicationNekt.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    /** Height of the status bar, 0 when the system has none. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Whether the phone is locked (the keyguard is showing). */
    public static boolean isKeyguardLocked(Context context) {
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /** Whether there is a file at this path. */
    public static boolean isFileExist(String path) {
        return !isEmpty(path) && new java.io.File(path).exists();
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

    /** Opens Rolo's page in the Play Store app, or on the web when there is no Play Store. */
    public static void openRatingPage(android.app.Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + pkg)));
        } catch (android.content.ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    public static void logScheduledGroupSms(String message) {
        log(Log.WARN, "---> Scheduled Group SMS: " + message);
    }

    /** GETs the url and returns the response body, or null when the call fails. */
    public static String getJsonFromUrl(String url) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() / 100 != 2) {
                log(Log.WARN, "GET " + url + " -> " + conn.getResponseCode());
                return null;
            }
            java.io.InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            log(Log.WARN, "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** Has the server's OAuth proxy make a GET call of a social API; the API's answer, or null. */
    public static String sendGetRequest(com.velsalin.rolo.model.OAuthProxyRequest request, String proxyUrl) throws org.json.JSONException {
        request.setMethod("GET");
        return postForString(proxyUrl, request.toJson().toString());
    }

    /** Has the server's OAuth proxy make a POST call of a social API; the API's answer, or null. */
    public static String sendPostRequest(com.velsalin.rolo.model.OAuthProxyRequest request, String proxyUrl) throws org.json.JSONException {
        request.setMethod("POST");
        return postForString(proxyUrl, request.toJson().toString());
    }

    /** True for a missing value as JSON gives it back: null, empty or the text "null". */
    public static boolean isNull(String s) {
        return isEmpty(s) || "null".equalsIgnoreCase(s.trim());
    }

    /** True while a restore from the user's backup is under way (SyncManager sets the stage, -1 when done). */
    public static boolean isRestorePending() {
        return com.velsalin.rolo.prefs.AppPreferences.getInt("KEY_RESTORE_STAGE", -1) != -1;
    }

    /** True when the app was set up without a backup to restore (no restore summary was ever received). */
    public static boolean isNormalMode() {
        return com.velsalin.rolo.prefs.AppPreferences.getLong("BkupRestoreLastSyncTime") == 0;
    }

    /** Prefix of the names of the app's own data files (none). */
    public static String emptyString() {
        return "";
    }

    /** The signed-in user's Rolo id, or null before registration. */
    public static String getUserId() {
        return com.velsalin.rolo.prefs.AppPreferences.getString("userid");
    }

    public static void LOGI(String message) {
        log(Log.INFO, message);
    }

    /** OAuth token of the device's Google account for reading its contacts. */
    public static String getGoogleToken(String accountName) throws java.io.IOException,
            com.google.android.gms.auth.GoogleAuthException {
        return com.google.android.gms.auth.GoogleAuthUtil.getToken(com.velsalin.rolo.ApplicationNekt.getAppContext(),
                accountName, "oauth2:https://www.google.com/m8/feeds https://www.googleapis.com/auth/userinfo.profile");
    }

    /** Name of a contact source (network type) for logs. */
    public static String getSourceName(int network) {
        switch (network) {
            case 1001:
                return "Phonebook";
            case 1002:
                return "Google";
            case 1003:
                return "Facebook";
            case 1004:
                return "Twitter";
            case 1005:
                return "Yahoo";
            default:
                return "Network " + network;
        }
    }

    /** How often contacts of address-book services (Google, Yahoo) are synced: once a day. */
    public static long getThirdPartySyncIntervalMs() {
        return 24L * 60 * 60 * 1000;
    }

    /** How often contacts of social networks (Facebook, Twitter) are synced: every six hours. */
    public static long getSocialSyncIntervalMs() {
        return 6L * 60 * 60 * 1000;
    }

    /** The text with regular expression special characters escaped, to search for it literally. */
    public static CharSequence escapeRegexChars(CharSequence s) {
        return s == null ? null : s.toString().replaceAll("([\\\\\\[\\]{}()*+?.^$|])", "\\\\$1");
    }

    /** A string resource that holds HTML, as styled text. */
    public static CharSequence getHtmlString(int stringRes) {
        String html = com.velsalin.rolo.ApplicationNekt.getAppContext().getString(stringRes);
        return android.text.Html.fromHtml(html);
    }

    /** True when a network is connected that the user allows syncing over (setting 2: Wi-Fi only). */
    public static boolean isConnectedForSync() {
        if (!isNetworkAvailable())
            return false;
        if (com.velsalin.rolo.prefs.AppPreferences.getWifiOrMobileDataSetting() != 2)
            return true;
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) com.velsalin.rolo.ApplicationNekt
                .getAppContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    /** True while the user's data may not be pushed to the server: no Rolo account yet. */
    public static boolean isPushDataBlocked() {
        return isEmpty(getUserId());
    }

    /** Writes the bytes to the app's private file of that name (replacing it); false when it fails. */
    public static boolean writeImageFile(byte[] data, String fileName) {
        try (java.io.FileOutputStream out = com.velsalin.rolo.ApplicationNekt.getAppContext()
                .openFileOutput(fileName, android.content.Context.MODE_PRIVATE)) {
            out.write(data);
            return true;
        } catch (java.io.IOException e) {
            log(Log.WARN, "writeImageFile " + fileName + " failed: " + e);
            return false;
        }
    }

    /** Marks a message sent over Rolo (kind 444) with Rolo's logo; other messages show none. */
    public static void setProfileIcon(ImageView icon, int kind) {
        if (kind == 444) {
            icon.setImageResource(R.drawable.logo_badge);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /** Shows which SIM (slot 0 or 1) a message or call went through; nothing when unknown. */
    public static void setSimIcon(ImageView icon, int slot) {
        if (slot == 0 || slot == 1) {
            icon.setImageResource(slot == 0 ? R.drawable.sim_slot_1 : R.drawable.sim_slot_2);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /** Fades a view in and out until its animation is cleared. */
    public static void blinkView(View view, int durationMillis) {
        Animation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(durationMillis);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        view.startAnimation(blink);
    }

    /** Whether the text is a phone number: dial characters only, with at least three digits. */
    public static boolean isPhoneNumber(String s) {
        if (isEmpty(s) || !s.trim().matches("[0-9+*#()\\-. ]+")) {
            return false;
        }
        return s.replaceAll("[^0-9]", "").length() >= 3;
    }

    /** Upper-cases the first letter of each word. */
    public static String capitalizeWords(String s) {
        if (isEmpty(s)) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        boolean start = true;
        for (char c : s.toCharArray()) {
            out.append(start ? Character.toUpperCase(c) : c);
            start = Character.isWhitespace(c);
        }
        return out.toString();
    }

    public static void deleteFileIfExists(String path) {
        if (isEmpty(path)) {
            return;
        }
        java.io.File file = new java.io.File(path);
        if (file.exists() && !file.delete()) {
            log(android.util.Log.WARN, "Could not delete " + path);
        }
    }

    /** Opens the phone's own settings, where the SIM used for messages is chosen. */
    public static void openStockSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationNekt.getAppContext().startActivity(intent);
    }

    /** Picture of a contact for lists: its thumbnail, else its photo; null when it has none. */
    public static String getPhotoUrl(com.velsalin.rolo.model.ContactItem contact) {
        if (contact == null)
            return null;
        String url = contact.getThumbUrl();
        return isEmpty(url) ? contact.getPhotoUrl() : url;
    }

    /** Shows one detail of a contact (number, e-mail ...) under its name; a detail that only repeats the name stays hidden. */
    public static void setSourceLabel(android.widget.TextView view, String detail, String name) {
        if (view == null || isNull(detail) || detail.trim().equalsIgnoreCase(name == null ? "" : name.trim()))
            return;
        view.setText(detail);
        view.setVisibility(android.view.View.VISIBLE);
    }

    /** Picture URL of a raw contact (its image_url column). */
    public static String getDownloadUrl(com.velsalin.rolo.model.entity.EmailMessage rawContact) {
        return rawContact == null ? null : rawContact.getBcc();
    }

    /**
     * Redraws a list: all of it when its items changed (full), else every row but the ad at
     * adPosition (-1: none), so the ad shown is not loaded again.
     */
    public static void refreshAdapter(android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder> adapter,
                                      boolean full, int adPosition) {
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        if (full || adPosition < 0 || adPosition >= count) {
            adapter.notifyDataSetChanged();
            return;
        }
        adapter.notifyItemRangeChanged(0, adPosition);
        adapter.notifyItemRangeChanged(adPosition + 1, count - adPosition - 1);
    }

    /**
     * Sends a plain SMS over the phone's default SMS subscription, split in parts when long. While Rolo is the
     * default SMS app it goes out through Rolo's own sending, which keeps it in the phone's SMS store (Android
     * leaves that to the default app).
     */
    public static void sendSms(Context context, String number, String message) {
        if (com.velsalin.rolo.ui.support.SmsController.getInstance().sendViaRolo(context, number, message, null, null, null) == 0)
            return;
        SmsManager smsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
                : SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);
        smsManager.sendMultipartTextMessage(number, null, parts, null, null);
        log(Log.WARN, "---> SMS sent to " + maskPhoneNumber(number) + " in " + parts.size() + " part(s)");
    }

    /** The SMS text of a shared contact: one "label value" line per field, as parseFieldSet reads it. */
    public static String getContactName(ArrayList<ShareCard> cards) {
        StringBuilder text = new StringBuilder();
        for (ShareCard card : cards) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(card.getName()).append(' ').append(card.getPhone());
        }
        return text.toString();
    }

    /** The fields of a shared contact found in a message's text: lines starting with N:, P: or E:. */
    public static ArrayList<ShareCard> parseFieldSet(String text) {
        ArrayList<ShareCard> cards = new ArrayList<>();
        if (text == null) {
            return cards;
        }
        String[] labels = {ShareCard.NAME_LABEL, ShareCard.PHONE_LABEL, ShareCard.EMAIL_LABEL};
        for (String line : text.split("\n")) {
            for (String label : labels) {
                if (line.startsWith(label)) {
                    ShareCard card = new ShareCard();
                    card.setName(label);
                    card.setPhone(line.substring(label.length()).trim());
                    cards.add(card);
                    break;
                }
            }
        }
        return cards;
    }

    /** True when a shared contact carries a phone number, which can be called or saved. */
    public static boolean hasUnknownField(ArrayList<ShareCard> cards) {
        for (ShareCard card : cards) {
            if (ShareCard.PHONE_LABEL.equals(card.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Hours between the periodic syncs of the contacts of all sources (the contact import work). */
    public static long getSyncIntervalHours() {
        return 24;
    }

    /** True when at least the interval has passed since the time given (ms). */
    public static boolean isTimeToUpdate(long lastTime, long intervalMs) {
        return System.currentTimeMillis() - lastTime >= intervalMs;
    }

    /** Premium features are on: bought, or free through referrals. */
    public static boolean isPremiumEnabled() {
        return com.velsalin.rolo.ui.support.PremiumStatus.getInstance().isPremium()
                || com.velsalin.rolo.ui.support.ReferralManager.getInstance().hasFreePremium();
    }

    /** What to tell the user when the server could not send an invitation (its result code). */
    public static String getInviteResultMessage(int resultCode) {
        Context context = ApplicationNekt.getAppContext();
        switch (resultCode) {
            case 1:
                return context.getString(com.velsalin.rolo.R.string.internet_not_available);
            case 400:
                return context.getString(com.velsalin.rolo.R.string.invite_failed_invalid_number);
            case 409:
                return context.getString(com.velsalin.rolo.R.string.invite_failed_already_user);
            default:
                return context.getString(com.velsalin.rolo.R.string.service_not_available);
        }
    }

    // ---- contact store helpers (numbers, names, files) ----

    /** Whether two phone numbers are the same; "simple" compares the dialled digits only. */
    public static boolean isSameNumber(String first, String second, String[] options) {
        if (isEmpty(first) || isEmpty(second)) {
            return false;
        }
        if (java.util.Arrays.asList(options).contains("simple")) {
            // loosely, as the phone compares numbers: "98450 12345" is "+91 98450 12345"
            return android.telephony.PhoneNumberUtils.compare(first, second);
        }
        return normalizeNumber(first).equals(normalizeNumber(second));
    }

    /** The forms a number may be stored under: as given, without formatting, its last 10 digits,
     *  with a leading 0, and (option "incCC") with the user's country code. */
    public static ArrayList<String> getPhoneVariants(String number, String[] options) {
        ArrayList<String> variants = new ArrayList<String>();
        if (isEmpty(number)) {
            return variants;
        }
        String stripped = stripPhoneFormatting(number);
        String national = normalizeNumber(number);
        for (String v : new String[]{number, stripped, national, "0" + national}) {
            if (!isEmpty(v) && !variants.contains(v)) {
                variants.add(v);
            }
        }
        if (java.util.Arrays.asList(options).contains("incCC")) {
            String prefix = getCountryPrefix(stripped);
            if (prefix == null) {
                prefix = "+" + getCountryCallingCode();
            }
            if (!variants.contains(prefix + national)) {
                variants.add(prefix + national);
            }
        }
        return variants;
    }

    public static ArrayList<String> getPhoneVariants(String number) {
        return getPhoneVariants(number, new String[0]);
    }

    public static ArrayList<String> getNumberVariations(String number, String[] options) {
        return getPhoneVariants(number, options);
    }

    /** The calling code of the SIM's (or the locale's) country, without "+". */
    private static String getCountryCallingCode() {
        String iso = null;
        TelephonyManager tm = (TelephonyManager) ApplicationNekt.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso();
        }
        if (isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return "in".equalsIgnoreCase(iso) ? "91" : "1";
    }

    /** A number as searched for: its last 10 digits. */
    public static String normalizeSearchNumber(String number) {
        return normalizeNumber(number);
    }

    /** A number without its formatting, keeping "+". */
    public static String normalizePhoneNumber(String number) {
        return stripPhoneFormatting(number);
    }

    public static String cleanNumber(String number) {
        return stripPhoneFormatting(number);
    }

    /** The national digits of a number (country code dropped), optionally without trunk zeros. */
    public static String getNationalDigits(String number, boolean dropLeadingZeros) {
        String digits = normalizeNumber(number);
        if (digits != null && dropLeadingZeros) {
            digits = digits.replaceFirst("^0+", "");
        }
        return digits;
    }

    public static boolean isValidPhone(String number) {
        return isPhoneNumber(number);
    }

    /** Letters and digits only (others removed), keeping "+". */
    public static String removeSpecialChars(String s) {
        return s == null ? null : s.replaceAll("[^\\p{L}\\p{N}+]", "");
    }

    /** Letters, digits and spaces only: what a full-text search may be given. */
    public static String sanitizeAlphanumeric(String s) {
        return s == null ? null : s.replaceAll("[^\\p{L}\\p{N} ]", " ").replaceAll(" +", " ").trim();
    }

    /** A name trimmed, its runs of white space made one space. */
    public static String sanitizeName(String name) {
        return name == null ? null : name.replaceAll("\\s+", " ").trim();
    }

    /** A name with no letter or digit in it can't be shown as a contact's name. */
    public static boolean isInvalidName(String name) {
        return name == null || !name.matches("(?s).*[\\p{L}\\p{N}].*");
    }

    /** Whether the text has dial characters only (a number saved as a name). */
    public static boolean containsOnlyPhoneChars(String s) {
        return s != null && s.trim().matches("[0-9+*#()\\-. ]+");
    }

    public static boolean canEncodeLatin1(String s) {
        return java.nio.charset.StandardCharsets.ISO_8859_1.newEncoder().canEncode(s);
    }

    /** Whether the platform keeps SMS threads with ids (Telephony.Threads, API 19+). */
    public static boolean isFeatureEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** How many message threads one page of the list loads. */
    public static int getMmsSmsPageSize(long date) {
        return 50;
    }

    public static void debugLog(String message) {
        log(Log.DEBUG, message);
    }

    public static void logSuccess(String message) {
        log(Log.INFO, message);
    }

    /** Copies a file; false when it can't be read or written. */
    public static boolean copyFile(java.io.File source, java.io.File destination) {
        try (java.io.InputStream in = new java.io.FileInputStream(source);
             java.io.OutputStream out = new java.io.FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (java.io.IOException e) {
            log(Log.WARN, "copyFile failed: " + e.getMessage());
            return false;
        }
    }

    /** Copies a contact's photo (a content:// or http URL) into the app's files as
     *  photos/&lt;rawId&gt;.jpg and returns that path, or null when it can't be read. */
    public static String downloadPhotoToFile(String photoUri, String rawId) {
        java.io.File dir = new java.io.File(ApplicationNekt.getAppContext().getFilesDir(), "photos");
        java.io.File file = new java.io.File(dir, rawId + ".jpg");
        dir.mkdirs();
        try (java.io.InputStream in = photoUri.startsWith("content://")
                ? ApplicationNekt.getAppContext().getContentResolver().openInputStream(android.net.Uri.parse(photoUri))
                : new java.net.URL(photoUri).openStream();
             java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            log(Log.WARN, "downloadPhotoToFile failed: " + e.getMessage());
            return null;
        }
    }

    // ---- shared members used across the app (utilfix) ----

    /** Guards contact rows while they are linked or merged. */
    public static final Object contactLock = new Object();
    /** Guards a master/slave contact merge. */
    public static final Object mergeLock = new Object();
    /** Guards the cached list of networks (sources) and their contact counts. */
    public static final Object networkLock = new Object();
    /** Guards reading the bundled data files (mobile codes, privacy policy). */
    public static final Object fileLock = new Object();
    /** Guards reading the known-tags file. */
    public static final Object knownTagsLock = new Object();
    /** Guards the per-contact feed sync state. */
    public static final Object lockD = new Object();

    /** A date as "MMM d, yyyy". */
    public static String formatDate(long timeMillis) {
        return DateFormats.formatMonthDayYear(timeMillis);
    }

    /** A time as "h:mm a" today, "MMM d, h:mm a" this year, else "MMM d, yyyy". */
    public static String formatDateTime(long timeMillis) {
        if (DateFormats.isSameDay(timeMillis, System.currentTimeMillis()))
            return DateFormats.formatShortTime(timeMillis);
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
            return DateFormats.monthDayFormat.format(new java.util.Date(timeMillis)) + ", " + DateFormats.formatShortTime(timeMillis);
        return DateFormats.formatMonthDayYear(timeMillis);
    }

    /** A picked date and time as "hh:mm a, dd/MM/yyyy". */
    public static String formatTime(long timeMillis) {
        return DateFormats.formatTimeDate(timeMillis);
    }

    /** The time of a reminder for the SMS that tells the contact about it. */
    public static String formatReminderTime(long timeMillis) {
        return DateFormats.formatTimeDate(timeMillis);
    }

    /** The day of a time as "yyyyMMdd", to key things per day. */
    public static String formatTimeKey(Long timeMillis) {
        return new java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date(timeMillis == null ? 0L : timeMillis));
    }

    /** A list's time label: the time today, the weekday within a week, else "MMM d". */
    public static String formatTimestamp(long timeMillis) {
        long now = System.currentTimeMillis();
        if (DateFormats.isSameDay(timeMillis, now))
            return DateFormats.formatShortTime(timeMillis);
        if (now - timeMillis < 7L * 24 * 60 * 60 * 1000 && timeMillis < now)
            return DateFormats.weekdayFormat.format(new java.util.Date(timeMillis));
        return DateFormats.monthDayFormat.format(new java.util.Date(timeMillis));
    }

    /** How long ago a time was: "just now", "5 min ago", "3 hrs ago", "yesterday", "4 days ago", else the date. */
    public static String formatRelativeDate(Long timeMillis) {
        if (timeMillis == null || timeMillis <= 0)
            return "";
        long diff = System.currentTimeMillis() - timeMillis;
        long minutes = diff / 60000L;
        if (minutes < 1)
            return "just now";
        if (minutes < 60)
            return minutes + " min ago";
        long hours = minutes / 60;
        if (hours < 24)
            return hours + (hours == 1 ? " hr ago" : " hrs ago");
        long days = hours / 24;
        if (days == 1)
            return "yesterday";
        if (days < 7)
            return days + " days ago";
        return formatDate(timeMillis);
    }

    /** {@link #formatRelativeDate(Long)} of a time held as text (millis); "" when it is no number. */
    public static String formatRelativeTime(String timeMillis) {
        try {
            return formatRelativeDate(Long.parseLong(timeMillis.trim()));
        } catch (Exception e) {
            return "";
        }
    }

    /** A call's length in seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(long seconds) {
        long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** A date picked for today that has already passed moves to 9 pm (or an hour from now when that has passed too). */
    public static void setNightTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            calendar.setTimeInMillis(System.currentTimeMillis() + 60 * 60 * 1000L);
    }

    /** The first line (part before the separator) of a text. */
    public static String splitFirstPart(String text, String separator) {
        if (text == null)
            return "";
        int i = text.indexOf(separator);
        return i < 0 ? text : text.substring(0, i);
    }

    // phone numbers of a contact: Section.identifier is the number, Section.indent its is_default flag

    /** The contact's default number; its only number when it has one; else null (the caller lets the user pick). */
    public static String getPrimaryNumber(ArrayList<com.velsalin.rolo.model.Section> numbers) {
        if (numbers == null || numbers.isEmpty())
            return null;
        for (com.velsalin.rolo.model.Section number : numbers) {
            if (number.getIndent() == 1 && !isEmpty2(number.getIdentifier()))
                return number.getIdentifier();
        }
        return numbers.size() == 1 ? numbers.get(0).getIdentifier() : null;
    }

    /** The number to send to: the default or only number, else the first one when firstIfNoDefault; null lets the user pick. */
    public static String getReceiverPhoneNumber(ArrayList<com.velsalin.rolo.model.Section> numbers, boolean firstIfNoDefault) {
        String number = getPrimaryNumber(numbers);
        if (number == null && firstIfNoDefault)
            number = getFirstNonNullNumber(numbers);
        return number;
    }

    /** The first number of the list that is set, or null. */
    public static String getFirstNonNullNumber(ArrayList<com.velsalin.rolo.model.Section> numbers) {
        if (numbers == null)
            return null;
        for (com.velsalin.rolo.model.Section number : numbers) {
            if (!isEmpty2(number.getIdentifier()))
                return number.getIdentifier();
        }
        return null;
    }

    /** The contact's name, else its key. */
    public static String getDisplayName(com.velsalin.rolo.model.ContactItem contact) {
        if (contact == null)
            return "";
        return isEmpty2(contact.getTitle()) ? contact.getKey() : contact.getTitle();
    }

    /** The user's own name as registered. */
    public static String getDisplayName() {
        return com.velsalin.rolo.prefs.AppPreferences.getString2("displayName");
    }

    /** The user's verified phone number. */
    public static String getUserPhone() {
        return com.velsalin.rolo.prefs.AppPreferences.getString2("USER_PHONE_NUMBER");
    }

    /** The user's e-mail as registered. */
    public static String getAccountEmail() {
        return com.velsalin.rolo.prefs.AppPreferences.getString2("userEmail");
    }

    /** Whether the user has verified a phone number. */
    public static boolean isPhoneVerified() {
        return !isEmpty2(getUserPhone());
    }

    /** A picture of the given size in dp converted to pixels. */
    public static int dpToPx(int dp) {
        return dpToPixels(ApplicationNekt.getAppContext(), dp);
    }

    /** Deletes a file; true when it is gone. */
    public static boolean deleteFile2(java.io.File file) {
        return file != null && (!file.exists() || file.delete());
    }

    /** Hides the soft keyboard shown for that text field. */
    public static void hideKeyboard(android.app.Activity activity, android.widget.EditText editText) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /** Shows a short message. */
    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    /** Whether the device sits in doze (idle) mode, when alarms are batched. */
    public static boolean isDeviceIdle() {
        android.os.PowerManager pm = (android.os.PowerManager) ApplicationNekt.getAppContext().getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isDeviceIdleMode();
    }

    /** Whether the screen is locked. */
    public static boolean isDeviceLocked(Context context) {
        return isKeyguardLocked(context);
    }

    /** Whether two numbers have the same country prefix (numbers without one are taken as local). */
    public static boolean isSameCountry(String first, String second) {
        if (isEmpty2(first) || isEmpty2(second) || !first.startsWith("+") || !second.startsWith("+"))
            return true;
        return getCountryPrefix(first).equals(getCountryPrefix(second));
    }

    /** The most complete of several names for one contact: the longest, ties to the first. */
    public static String pickBestName(ArrayList<String> names) {
        String best = null;
        for (String name : names) {
            if (!isEmpty2(name) && (best == null || name.trim().length() > best.length()))
                best = name.trim();
        }
        return best;
    }

    /** An SMS log entry's type and kind: received (inbox). */
    public static boolean isMatchingResult(int kind, int type) {
        return type == Telephony.Sms.MESSAGE_TYPE_INBOX;
    }

    /** An SMS log entry's type and kind: sent (sent, outbox or queued). */
    public static boolean isSuccessCode(int kind, int type) {
        return type == Telephony.Sms.MESSAGE_TYPE_SENT || type == Telephony.Sms.MESSAGE_TYPE_OUTBOX
                || type == Telephony.Sms.MESSAGE_TYPE_QUEUED;
    }

    /** A name made from the part of an e-mail address before "@" (dots, dashes and underscores as spaces). */
    public static String getNameFromEmail(String email) {
        if (isEmpty2(email))
            return null;
        String local = email.split("@")[0].replaceAll("[._\\-]+", " ").replaceAll("[0-9]", "").trim();
        return isEmpty2(local) ? null : capitalizeWords(local);
    }

    /** Opens the app's help articles (FAQ). */
    public static void showFaq() {
        com.freshchat.consumer.sdk.Freshchat.showFAQs(ApplicationNekt.getAppContext());
    }

    /** Opens the support chat with Rolo's team. */
    public static void showFreshchatConversations() {
        com.freshchat.consumer.sdk.Freshchat.showConversations(ApplicationNekt.getAppContext());
    }

    /** A plain message dialog with one button that closes it. */
    public static void showInfoDialog(Context context, android.app.Activity activity, String title, String message, String button) {
        if (activity == null || activity.isFinishing())
            return;
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    /** Opens a web page in the browser. */
    public static void openUrl(android.app.Activity activity, String url) {
        if (activity == null || isEmpty2(url))
            return;
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            log(Log.WARN, "No app to open " + url);
        }
    }

    /** Opens the mail app with a new mail to that address. */
    public static void composeEmail(String address, android.support.v4.app.Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + address));
        try {
            fragment.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            log(Log.WARN, "No mail app to send to " + address);
        }
    }

    /** Opens the system screen of the app's notification settings (push was turned off there). */
    public static void openPushSettings(android.app.Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivityForResult(intent, requestCode);
    }

    /** Tells the user that the app's notifications are blocked (which this feature needs) and offers to turn them on. */
    public static void showPushDialog(final android.app.Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        new com.velsalin.rolo.themes.dialogs.MessageDialog(activity, 86, activity.getString(R.string.push_blocked_title),
                activity.getString(R.string.push_blocked_message), new com.velsalin.rolo.themes.dialogs.listeners.DialogCallback() {
            @Override
            public void onAccept() {
                openPushSettings(activity, 100);
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    /** True when the network is up; else shows the given error (title, message) and returns false. */
    public static boolean checkFeatureAccess(Context context, android.app.Activity activity, int titleRes, int messageRes) {
        if (isNetworkConnected(context))
            return true;
        if (activity != null && !activity.isFinishing())
            new com.velsalin.rolo.themes.dialogs.MessageDialog(activity, 85, context.getString(titleRes),
                    context.getString(messageRes), new com.velsalin.rolo.themes.dialogs.listeners.DialogCallback() {
                @Override
                public void onAccept() {
                }

                @Override
                public void onCancel() {
                }
            }).show();
        return false;
    }

    /** Explains connections on Rolo once; the listener is told when the user goes on. */
    public static void showConnectionIntroDialog(android.app.Activity activity, final com.velsalin.rolo.calllog.Listeners.ClickListener listener) {
        com.velsalin.rolo.prefs.AppPreferences.putBoolean("KEY_PROFILE_CONNECTION_FEATURE_INTRO_DIALOGE", true);
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(R.string.connection_intro_title)
                .setMessage(R.string.connection_intro_message)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onClick();
                    }
                })
                .show();
    }

    /**
     * Calls the number on the SIM chosen for calls: with two SIMs and "ask every time" the user
     * picks one first. The listener hears whether the call was placed.
     */
    public static void showSimSelectionForCall(final android.app.Activity activity, final String number,
                                               final com.velsalin.rolo.prefs.FileOperationListener listener) {
        if (activity == null || isEmpty(number)) {
            log(Log.WARN, "Call: no number to call");
            return;
        }
        boolean dualSim = com.velsalin.rolo.prefs.DualSimUtil.getInstance().isDualSimReady(activity);
        int simForCalls = com.velsalin.rolo.prefs.AppPreferences.getInt("selected_sim_for_call", 3);
        if (dualSim && simForCalls == 3) {
            new com.velsalin.rolo.themes.dialogs.SimSelectionDialog(activity, 101, new com.velsalin.rolo.ui.dialogs.OptionListener() {
                @Override
                public void onSelected(int sim) {
                    placeCall(activity, number, sim, listener);
                }

                @Override
                public void onReload() {
                }
            }).show();
        } else {
            placeCall(activity, number, dualSim ? simForCalls : -1, listener);
        }
    }

    /** Told which SIM slot was picked (-1: the phone's default). */
    private interface SimSlotListener {
        void onSlot(int slot);
    }

    /** With two or more active SIMs asks which one to use, else goes on with the default. */
    private static void chooseSimSlot(android.app.Activity activity, final SimSlotListener listener) {
        java.util.List<android.telephony.SubscriptionInfo> sims = null;
        try {
            sims = android.telephony.SubscriptionManager.from(activity).getActiveSubscriptionInfoList();
        } catch (SecurityException e) {
            log(Log.WARN, "No permission to list SIMs");
        }
        if (sims == null || sims.size() < 2) {
            listener.onSlot(-1);
            return;
        }
        final int[] slots = new int[sims.size()];
        String[] names = new String[sims.size()];
        for (int i = 0; i < sims.size(); i++) {
            slots[i] = sims.get(i).getSimSlotIndex();
            names[i] = "SIM " + (slots[i] + 1) + " - " + sims.get(i).getDisplayName();
        }
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setItems(names, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        listener.onSlot(slots[which]);
                    }
                })
                .show();
    }

    /** Where a contact's downloaded photo is kept: photos/&lt;id&gt;.jpg in the app's files. */
    public static String getPhotoPath(String id) {
        java.io.File dir = new java.io.File(ApplicationNekt.getAppContext().getFilesDir(), "photos");
        dir.mkdirs();
        return new java.io.File(dir, id + ".jpg").getAbsolutePath();
    }

    /** Where the resized copy of a contact's photo is kept: photos/&lt;id&gt;_small.jpg. */
    public static String getResizedPhotoPath(String id) {
        java.io.File dir = new java.io.File(ApplicationNekt.getAppContext().getFilesDir(), "photos");
        dir.mkdirs();
        return new java.io.File(dir, id + "_small.jpg").getAbsolutePath();
    }

    /** Photos are downloaded only once a pending restore is done. */
    public static boolean canStartPhotoDownload() {
        return !isRestorePending();
    }

    /** Marks that the user asked to restore the backup: it runs once the download completes. */
    public static void setRestorePending() {
        com.velsalin.rolo.sync2.SyncManager.getInstance().setRestoreStage(0);
    }


    /** True until the contacts' setup (import, restore and merge) is complete (setup stage 109). */
    public static boolean isBelow109() {
        return com.velsalin.rolo.prefs.AppPreferences.getSystemSetup() < 109;
    }

    /** True while the user is in the onboarding mode (the app's first days, with sample rows and tips). */
    public static boolean isOnboardingMode() {
        return com.velsalin.rolo.prefs.AppPreferences.getInt3("ONBOARDING_MODE", 0) == 1;
    }

    /** The text of a note or reminder: what was written, else its title. */
    public static String getNoteText(Context context, com.velsalin.rolo.model.ConversationInfo note) {
        if (note == null)
            return "";
        if (!isEmpty2(note.getSubtitle()))
            return note.getSubtitle();
        return note.getTitle() == null ? "" : note.getTitle();
    }

    /** Picture of a contact as a URI string (its photo, else its thumbnail), or null. */
    public static String getContactPhotoUri(com.velsalin.rolo.model.ContactItem contact) {
        if (contact == null)
            return null;
        return isEmpty2(contact.getPhotoUrl()) ? contact.getThumbUrl() : contact.getPhotoUrl();
    }

    /** True when none of the fields offered for sharing is picked (then there is nothing to send). */
    public static boolean allFieldsValid(ArrayList<ShareCard> cards) {
        for (ShareCard card : cards) {
            if (card.getShareType() == 1)
                return false;
        }
        return true;
    }

    /** The SMS text of the fields picked for sharing (share type 1, or 3 for those always sent): one "label value" line each. */
    public static String serializeFields(ArrayList<ShareCard> cards) {
        ArrayList<ShareCard> picked = new ArrayList<>();
        for (ShareCard card : cards) {
            if (card.getShareType() == 1 || card.getShareType() == 3)
                picked.add(card);
        }
        return getContactName(picked);
    }

    /** Downloads a picture; null when it can't be had. */
    public static android.graphics.Bitmap downloadBitmap(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return android.graphics.BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            log(Log.WARN, "downloadBitmap failed: " + e.getMessage());
            return null;
        }
    }

    /** Writes a compressed JPEG copy of a picture to outPath; true when written. */
    public static boolean compressImageToFile(String path, String outPath, int[] options) {
        try (java.io.OutputStream out = new java.io.FileOutputStream(outPath)) {
            return compressImageToStream(path, out);
        } catch (java.io.IOException e) {
            log(Log.WARN, "compressImageToFile failed: " + e.getMessage());
            return false;
        }
    }

    /** True when a service of that class is running in the app. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return false;
        for (android.app.ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName()))
                return true;
        }
        return false;
    }

    /** A time moved by a number of days (negative: back). */
    public static long addDays(long timeMillis, int days) {
        return getDateDaysAgo(timeMillis, -days);
    }

    /** True when the active network is Wi-Fi. */
    public static boolean isWifiConnected() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ApplicationNekt.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    /** True when the user allows syncing over Wi-Fi only (network setting 2). */
    public static boolean isWifiOnlyEnabled() {
        return com.velsalin.rolo.prefs.AppPreferences.getWifiOrMobileDataSetting() == 2;
    }

    /** Tells the user that there is no network. */
    public static void showNetworkError() {
        showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.network_error));
    }

    /** The small icon of the source a contact or feed item came from (1001 phone book, 1002 Google, 1003 Facebook, 1004 Twitter, 1005 Yahoo). */
    public static android.graphics.drawable.Drawable getSourceDrawable(int network, Context context) {
        int res;
        switch (network) {
            case 1002:
                res = R.drawable.source_google;
                break;
            case 1003:
                res = R.drawable.source_facebook;
                break;
            case 1004:
                res = R.drawable.source_twitter;
                break;
            case 1005:
                res = R.drawable.source_yahoo;
                break;
            default:
                res = R.drawable.source_phonebook;
        }
        return getDrawableCompat(context, res);
    }

    /** Where interactions are looked up from before any was notified: the app's install time (-1 when unknown). */
    public static long getDefaultSinceTime() {
        Context context = ApplicationNekt.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Pins a shortcut to the calls tab on the home screen, where the launcher lets apps pin one. */
    public static void installShortcuts() {
        Context context = ApplicationNekt.getAppContext();
        Intent intent = new Intent(context, com.velsalin.rolo.ui.activities.HomeActivityNew.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("selected_tab_from_deep_link", com.velsalin.rolo.ui.activities.HomeActivityNew.TAB_CALLS);
        android.support.v4.content.pm.ShortcutInfoCompat shortcut =
                new android.support.v4.content.pm.ShortcutInfoCompat.Builder(context, "calls")
                        .setShortLabel(context.getString(R.string.app_call_shortcut_name))
                        .setIcon(android.support.v4.graphics.drawable.IconCompat.createWithResource(context, R.drawable.logo_badge))
                        .setIntent(intent)
                        .build();
        if (android.support.v4.content.pm.ShortcutManagerCompat.isRequestPinShortcutSupported(context))
            android.support.v4.content.pm.ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        else
            log(Log.WARN, "Launcher can't pin shortcuts");
    }
    // ---- end utilfix ----
    // ---- settings (area L) ----
    /** The countries phone verification offers: their names ("name") or dialling codes ("ISD"), in one order. */
    public static ArrayList<String> getSupportedCountries(String field) {
        int arrayId = "ISD".equalsIgnoreCase(field)
                ? com.velsalin.rolo.R.array.supported_country_isd : com.velsalin.rolo.R.array.supported_country_names;
        return new ArrayList<>(java.util.Arrays.asList(
                ApplicationNekt.getAppContext().getResources().getStringArray(arrayId)));
    }

    /** Remembers the coach marks the user has been through (KEY_COMPLETED_COACH_MARKS). */
    public static void saveCompletedCoachMarks(int[] coachMarkTypes) {
        java.util.Set<String> done = new java.util.HashSet<>(
                com.velsalin.rolo.prefs.AppPreferences.getStringSet("KEY_COMPLETED_COACH_MARKS", new java.util.HashSet<String>()));
        for (int type : coachMarkTypes) {
            done.add(String.valueOf(type));
        }
        com.velsalin.rolo.prefs.AppPreferences.putStringSet("KEY_COMPLETED_COACH_MARKS", done);
    }
    // ---- end settings ----

    // ---- utilfix3 ----
    /** The device's push (FCM) token; this build has no Firebase messaging, so there is none: null. */
    public static String getFcmToken() {
        log(Log.WARN, "No FCM in this build: no push token");
        return null;
    }

    /** True when the contacts' setup has reached stage 109 (what screens over the merged contacts need); else tells the user contacts are still loading. */
    public static boolean isVersionSupported(android.app.Activity activity) {
        if (!isBelow109())
            return true;
        android.widget.Toast.makeText(activity, R.string.loading_text, android.widget.Toast.LENGTH_SHORT).show();
        return false;
    }

    /** A contact's entries for its detail dialog: numbers (129), e-mail addresses (130) and websites (136). */
    public static ArrayList<com.velsalin.rolo.model.SearchKey> collectSearchEntries(com.velsalin.rolo.model.Publication contact) {
        ArrayList<com.velsalin.rolo.model.SearchKey> entries = new ArrayList<>();
        if (contact == null)
            return entries;
        if (contact.getSections() != null) {
            for (com.velsalin.rolo.model.Section number : contact.getSections()) {
                if (!isEmpty2(number.getIdentifier()))
                    entries.add(new com.velsalin.rolo.model.SearchKey(129, number.getIdentifier()));
            }
        }
        if (contact.getCategories() != null) {
            for (com.velsalin.rolo.model.Category email : contact.getCategories()) {
                if (!isEmpty2(email.getTitle()))
                    entries.add(new com.velsalin.rolo.model.SearchKey(130, email.getTitle()));
            }
        }
        if (contact.getTags() != null) {
            for (com.velsalin.rolo.model.ContactEntry website : contact.getTags()) {
                if (!isEmpty2(website.getDetail()))
                    entries.add(new com.velsalin.rolo.model.SearchKey(136, website.getDetail()));
            }
        }
        return entries;
    }
    // ---- end utilfix3 ----

    /** The first valid phone number of a looked-up contact (a ProfileBundle, or null), else the number given when it is valid; null when neither is. */
    public static String getFirstValidNumber(Object profileBundle, String number) {
        if (profileBundle != null && ((ProfileBundle) profileBundle).getEntries() != null) {
            for (com.velsalin.rolo.model.Section entry : ((ProfileBundle) profileBundle).getEntries()) {
                if (isValidPhone(entry.getIdentifier()))
                    return entry.getIdentifier();
            }
        }
        return isValidPhone(number) ? number : null;
    }

    /** The fields offered for sharing a contact: its name (always sent, type 3) and each of its numbers (picked, type 1); with no looked-up contact, just the number given. */
    public static ArrayList<ShareCard> buildFieldList(Object profileBundle, String nameOrNumber) {
        ArrayList<ShareCard> cards = new ArrayList<>();
        if (profileBundle == null) {
            cards.add(shareField(ShareCard.PHONE_LABEL, nameOrNumber, 1));
            return cards;
        }
        if (!isEmpty2(nameOrNumber))
            cards.add(shareField(ShareCard.NAME_LABEL, nameOrNumber, 3));
        ArrayList<com.velsalin.rolo.model.Section> numbers = ((ProfileBundle) profileBundle).getEntries();
        if (numbers != null) {
            for (com.velsalin.rolo.model.Section entry : numbers) {
                if (!isEmpty2(entry.getIdentifier()))
                    cards.add(shareField(ShareCard.PHONE_LABEL, entry.getIdentifier(), 1));
            }
        }
        return cards;
    }

    private static ShareCard shareField(String label, String value, int shareType) {
        ShareCard card = new ShareCard();
        card.setName(label);
        card.setPhone(value);
        card.setShareType(shareType);
        return card;
    }

    /** Opens a note's attachment full screen (ActivityAttachmentDetail), titled with the name of the contact the note is for. */
    public static void openAttachmentDetail(Activity activity, ConversationInfo note, IpMessage attachment, String noteTo) {
        Intent intent = new Intent(activity, ActivityAttachmentDetail.class);
        intent.putExtra("note_data", note);
        intent.putExtra("attachment_data", attachment);
        intent.putExtra("note_to", noteTo);
        activity.startActivity(intent);
    }

    /** The contact with that number (or, failing that, that Rolo uuid), or null. */
    public static com.velsalin.rolo.model.ContactItem getContactByNumber(String numberOrUuid) {
        if (isEmpty2(numberOrUuid))
            return null;
        com.velsalin.rolo.contacts.ContactCache cache = com.velsalin.rolo.contacts.ContactCache.getInstance();
        com.velsalin.rolo.model.ContactItem item = cache.getContactByNumber(numberOrUuid);
        if (item == null) {
            String contactId = cache.getContactIdForUuid(numberOrUuid);
            item = contactId == null ? null : cache.getContactById(contactId);
        }
        return item;
    }

    /** Picture URL of the contact with that id, or null. */
    public static String getContactPhotoUrl(String contactId) {
        return contactId == null ? null : getPhotoUrl(com.velsalin.rolo.contacts.ContactCache.getInstance().getContactById(contactId));
    }

    /** A message record addressed to that number of the contact, to open its thread or add it as a recipient. */
    public static com.velsalin.rolo.model.MessageRecord createContactData(String number, com.velsalin.rolo.model.ContactItem contact) {
        com.velsalin.rolo.model.MessageRecord record = new com.velsalin.rolo.model.MessageRecord();
        record.setAddress(number);
        record.setBody(number);
        record.setNormalizedAddress(number == null ? null : normalizeNumber(number));
        if (contact != null)
            record.setSubject(getDisplayName(contact));
        return record;
    }

    /** Sends a text over the SIM the user picks when the phone has two; the listener hears how it went. */
    public static void sendSmsWithSimChoice(final android.app.Activity activity, final String number, final String message,
                                            final com.velsalin.rolo.prefs.FileOperationListener listener,
                                            final ArrayList<Integer> types, final ArrayList<android.net.Uri> uris) {
        chooseSimSlot(activity, new SimSlotListener() {
            @Override
            public void onSlot(int slot) {
                try {
                    int result = com.velsalin.rolo.ui.support.SmsController.getInstance().sendViaRolo(activity, number, message,
                            types, uris, slot < 0 ? null : new int[]{slot});
                    if (result != 0)
                        sendSms(activity, number, message);
                    if (listener != null)
                        listener.onSuccess();
                } catch (Exception e) {
                    log(Log.WARN, "sendSmsWithSimChoice failed: " + e.getMessage());
                    if (listener != null)
                        listener.onFailure();
                }
            }
        });
    }

    /** Opens the premium (purchase) screen. */
    public static void openPremium(android.app.Activity activity) {
        openPremium(activity, false);
    }

    /** Opens the premium screen; forcePayment shows the purchase options even to a premium user. */
    public static void openPremium(android.app.Activity activity, boolean forcePayment) {
        Intent intent = new Intent(activity, com.velsalin.rolo.ui.activities.ActivityPremium.class);
        intent.putExtra("INTENT_IS_FORCE_PAYMENT", forcePayment);
        activity.startActivity(intent);
    }

    /** From an ad: opens the premium screen, where ads can be removed. */
    public static void openInviteOrPremium(android.app.Activity activity) {
        openPremium(activity);
    }

    /** Opens the tour of the app's features. */
    public static void openTour(android.app.Activity activity) {
        activity.startActivity(new Intent(activity, com.velsalin.rolo.ui.activities.ActivityTour.class));
    }

    private static Intent profileIntent(Context context, com.velsalin.rolo.model.ContactItem contact, String rowPosition) {
        Intent intent = new Intent(context, com.velsalin.rolo.ui.activities.ActivityProfileDetails.class);
        intent.putExtra("userData", contact);
        intent.putExtra("rowPosition", rowPosition);
        return intent;
    }

    /** Opens a contact's profile screen. */
    public static void openProfileDetails(android.app.Activity activity, com.velsalin.rolo.model.ContactItem contact, String rowPosition) {
        activity.startActivity(profileIntent(activity, contact, rowPosition));
    }

    /** Opens a contact's profile screen; the activity hears back under requestCode. */
    public static void openProfileDetailsForResult(android.app.Activity activity, com.velsalin.rolo.model.ContactItem contact,
                                                   String rowPosition, int requestCode) {
        activity.startActivityForResult(profileIntent(activity, contact, rowPosition), requestCode);
    }

    /** Opens a contact's profile screen from a list fragment. */
    public static void openProfileFromFragment(android.support.v4.app.Fragment fragment, com.velsalin.rolo.model.ContactItem contact, String rowPosition) {
        if (fragment.getActivity() != null)
            fragment.startActivity(profileIntent(fragment.getActivity(), contact, rowPosition));
    }

    private static Intent noteIntent(Context context, com.velsalin.rolo.model.ConversationInfo note,
                                     com.velsalin.rolo.model.ContactItem contact, String[] phoneNumber) {
        Intent intent = new Intent(context, com.velsalin.rolo.ui.activities.ActivityNote.class);
        intent.putExtra("note_data", note);
        if (contact != null)
            intent.putExtra("contact_cache_data", contact);
        if (phoneNumber != null && phoneNumber.length > 0)
            intent.putExtra("note_phone_number", phoneNumber[0]);
        return intent;
    }

    /** Opens the note (or reminder) editor for a contact; the activity hears back under requestCode. */
    public static void openNoteActivity(android.app.Activity activity, int requestCode, com.velsalin.rolo.model.ConversationInfo note,
                                        com.velsalin.rolo.model.ContactItem contact, String... phoneNumber) {
        activity.startActivityForResult(noteIntent(activity, note, contact, phoneNumber), requestCode);
    }

    /** Opens the note (or reminder) editor for a contact; the fragment hears back under requestCode. */
    public static void openNoteFragment(android.support.v4.app.Fragment fragment, int requestCode, com.velsalin.rolo.model.ConversationInfo note,
                                        com.velsalin.rolo.model.ContactItem contact, String... phoneNumber) {
        if (fragment.getActivity() != null)
            fragment.startActivityForResult(noteIntent(fragment.getActivity(), note, contact, phoneNumber), requestCode);
    }

    /** Opens the note editor for the sender of a message (its number; the contact is looked up by the editor). */
    public static void openNoteFragment(android.support.v4.app.Fragment fragment, int requestCode, com.velsalin.rolo.model.ConversationInfo note,
                                        com.velsalin.rolo.model.MessageRecord message, String phoneNumber) {
        openNoteFragment(fragment, requestCode, note, (com.velsalin.rolo.model.ContactItem) null, phoneNumber);
    }

    /** Lets the user pick one of a contact's numbers; the listener gets the one picked. */
    public static void showRecipientDialog(android.app.Activity activity, ArrayList<com.velsalin.rolo.model.Section> numbers,
                                           com.velsalin.rolo.calllog.Listeners.BindListener listener, boolean useDefaultNumber,
                                           boolean... hideRememberChoice) {
        new com.velsalin.rolo.themes.dialogs.NumberChooserDialog(activity, numbers, listener, useDefaultNumber, hideRememberChoice).show();
    }

    /** The number picked in the chooser: kept as the contact's default when asked to remember, then handed on. */
    public static void setContactAction(android.app.Activity activity, com.velsalin.rolo.model.Section number, int rememberChoice,
                                        com.velsalin.rolo.calllog.Listeners.BindListener listener, boolean useDefaultNumber) {
        if (rememberChoice == 1) {
            number.setIndent(1);
            com.velsalin.rolo.contacts2.ContactStore.getInstance().updateDefaultFlag(number);
        }
        if (listener != null)
            listener.onBind(number);
    }

    /** Opens phone-number verification; the listener hears when it closes. */
    public static void showPhoneVerifyDialog(android.app.Activity activity, boolean registration,
                                             android.content.DialogInterface.OnDismissListener listener) {
        showPhoneVerifyDialogWithOption(activity, registration, listener, false);
    }

    /** Opens phone-number verification, going on to the settings once verified when openSettingsOnSuccess. */
    public static void showPhoneVerifyDialogWithOption(android.app.Activity activity, boolean registration,
                                                       android.content.DialogInterface.OnDismissListener listener, boolean openSettingsOnSuccess) {
        if (activity == null || activity.isFinishing())
            return;
        com.velsalin.rolo.themes.dialogs.PhoneVerificationDialog dialog =
                new com.velsalin.rolo.themes.dialogs.PhoneVerificationDialog(activity, registration, openSettingsOnSuccess);
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /** Runs the sync that uploads the user's changed info (and contacts) to the server. */
    public static void startSyncService2() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleRoloSync(1);
    }

    /** Waits for the network to come back: the internet worker then resumes the pending uploads. */
    public static void enableInternetReceiver() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleInternetReceiver();
    }

    /** Uploads the user's changed photo. */
    public static void startPhotoUploadService() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.schedulePhotoUpload();
    }

    /** Delivers the reminders set for other users (sent to them through the server). */
    public static void startReminderNotify() {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(com.velsalin.rolo.workmanager.WorkerRemoteReminderNotifyService.REMINDER_TO_OTHER_TAG);
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleRemoteReminder(keys);
    }

    /** Scans the SMS inbox for bills and travel tickets to remind of; 0 when the scan was started. */
    public static int startSmsBillScan() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleBillerScan();
        return 0;
    }

    /** Goes on with the business cards waiting for the network (their low-resolution copies). */
    public static void processBizCards() {
        com.velsalin.rolo.businesscard.BusinessCardManager.getInstance().resumePendingDownsampling();
    }

    /** After an SMS was sent: the conversation lists are reloaded. */
    public static void onSmsStatusReceived() {
        com.velsalin.rolo.ui.support.SmsController.getInstance().notifyConversationsChanged();
    }

    /** After contacts were added or changed: the screens listening to the contact cache reload. */
    public static void onContactsUpdated() {
        com.velsalin.rolo.contacts.ContactCache.getInstance().notifyListenersChanged();
    }

    /** Downloads the contacts' photos (after an export). */
    public static void startPhotoDownload() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.schedulePhotoDownload();
    }

    /** The user's own picture URL and name, in that order, for cards the user posts. */
    public static String[] getPrimaryContactInfo() {
        com.velsalin.rolo.model.ParsedProfileInfo me = com.velsalin.rolo.contacts.ContactCache.getInstance().currentUser;
        return new String[]{me == null ? null : me.getPhotoUrl(), getDisplayName()};
    }

    /** True when the server's automerge threshold differs from the one the last merge used. */
    public static boolean isMergeThresholdChanged() {
        com.velsalin.rolo.contacts2.SettingsDao settings = com.velsalin.rolo.contacts2.SettingsDao.getInstance();
        return settings.getIntOrDefault("mergeRecoThresholdScore", 20) != settings.getIntOrDefault("mergeRecoThresholdScoreCurr", 20);
    }

    /** The server's automerge threshold becomes the one merges use. */
    public static void updateMergeThreshold() {
        com.velsalin.rolo.contacts2.SettingsDao settings = com.velsalin.rolo.contacts2.SettingsDao.getInstance();
        settings.putInt("mergeRecoThresholdScoreCurr", settings.getIntOrDefault("mergeRecoThresholdScore", 20));
    }

    /** Messages from blocked numbers are held back while the block list is on. */
    public static boolean isStrictBlocking() {
        return com.velsalin.rolo.blocking.BlockManager.getInstance().isBlockListEnabled();
    }

    /** The contact id of the user's own contact. */
    public static String getSelfContactId() {
        return com.velsalin.rolo.contacts2.ContactStore.getInstance().findSelfContactId();
    }

    /** The cached contacts; with onlyWithNumber, only those that have a phone number. */
    public static ArrayList<com.velsalin.rolo.model.ContactItem> getContactList(boolean onlyWithNumber) {
        com.velsalin.rolo.contacts.ContactCache cache = com.velsalin.rolo.contacts.ContactCache.getInstance();
        ArrayList<com.velsalin.rolo.model.ContactItem> list = new ArrayList<com.velsalin.rolo.model.ContactItem>(cache.getContacts());
        if (onlyWithNumber && cache.getPhoneEntries() != null) {
            java.util.HashSet<com.velsalin.rolo.model.ContactItem> withNumber = new java.util.HashSet<com.velsalin.rolo.model.ContactItem>();
            for (com.velsalin.rolo.model.MessageSummary entry : cache.getPhoneEntries().values()) {
                withNumber.add(entry.getMessage());
            }
            list.retainAll(withNumber);
        }
        return list;
    }

    /** Sets the downloaded contact photos on the contacts (WorkerPhotoSetService). */
    public static void startPhotoSetService() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.schedulePhotoSet();
    }

    /** Keeps the conversation in the map under its number, in place of an older one of that number. */
    public static void addContactToMap(com.velsalin.rolo.model.MessageRecord conversation,
                                       java.util.LinkedHashMap<String, com.velsalin.rolo.model.MessageRecord> map) {
        String key = normalizeNumber(conversation.getNormalizedAddress());
        if (key != null) {
            map.put(key, conversation);
        }
    }

    /** Starts the call; sim is 0 or 1, or -1 to leave the choice to the phone. */
    private static void placeCall(android.app.Activity activity, String number, int sim,
                                  com.velsalin.rolo.prefs.FileOperationListener listener) {
        Intent call = new Intent(Intent.ACTION_CALL, android.net.Uri.fromParts("tel", number, null));
        if (sim >= 0) {
            com.velsalin.rolo.prefs.DualSimUtil.getInstance().putSimSlotExtras(activity, call, sim);
        }
        try {
            activity.startActivity(call);
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            log(Log.WARN, "Call: could not start the call " + e.getMessage());
            if (listener != null) {
                listener.onFailure();
            }
        }
    }

    /** Sends the message (with its MMS parts, if any) from the SIM in that slot; falls back to the default SIM. */
    public static void sendSmsWithSim(Context context, String number, String message,
                                      ArrayList<Integer> types, ArrayList<android.net.Uri> uris, int slot) {
        int result = com.velsalin.rolo.ui.support.SmsController.getInstance().sendViaRolo(context, number, message,
                types, uris, new int[]{slot});
        if (result != 0)
            sendSms(context, number, message);
    }

    /** A request to the app's local data: 66 asks the contact cache to reload (after an import or auto-merge changed contacts). */
    public static void sendLocalDataRequest(int request, Object arg, Object extra) {
        if (request == 66)
            com.velsalin.rolo.contacts.ContactCache.getInstance().updateCache();
    }

    /** Asks Play's install referrer service, once, how the app was installed, and hands the referrer to InstallReceiver (the referring user, an invitation, a campaign). */
    public static void importReferrerData() {
        if (com.velsalin.rolo.prefs.AppPreferences.getBoolean3("KEY_INSTALL_REFERRER_IMPORTED"))
            return;
        final Context context = ApplicationNekt.getAppContext();
        final com.android.installreferrer.api.InstallReferrerClient client =
                com.android.installreferrer.api.InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new com.android.installreferrer.api.InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        String referrer = client.getInstallReferrer().getInstallReferrer();
                        com.velsalin.rolo.prefs.AppPreferences.putBoolean("KEY_INSTALL_REFERRER_IMPORTED", true);
                        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                        intent.setClass(context, com.velsalin.rolo.background.InstallReceiver.class);
                        intent.putExtra("referrer", referrer);
                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                        log(Log.WARN, "importReferrerData: " + e.getMessage());
                    }
                } else {
                    log(Log.WARN, "importReferrerData: install referrer not available (" + responseCode + ")");
                }
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                log(Log.WARN, "importReferrerData: install referrer service disconnected");
            }
        });
    }
}
