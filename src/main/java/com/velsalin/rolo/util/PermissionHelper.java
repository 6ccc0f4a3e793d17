/*
 * Answers runtime-permission questions through the application context: whether given Android
 * permissions are granted, whether overlay drawing is allowed, and which localized title and
 * description to show for a requested permission list. The has* checks share one shape. Below API
 * level 23 they return true without asking. From 23 on they return false if any permission in
 * their set is not granted. Title and description are chosen only from the first permission in the
 * list, using the same grouping into contacts, SMS, phone, storage and calendar.
 */
package com.velsalin.rolo.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;

import java.util.ArrayList;

public class PermissionHelper {

    /**
     * Maps each permission to its group's description string. The grouping must match
     * getPermissionTitle so a dialog's title and body describe the same group. Permissions not
     * listed here give null.
     */
    private static String describePermission(String permission) {
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
                return ApplicationNekt.getAppContext().getString(R.string.CONTENT_CONTACTS_PERMISSION);
            case Manifest.permission.READ_SMS:
            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
                return ApplicationNekt.getAppContext().getString(R.string.CONTENT_SMS_PERMISSION);
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.WRITE_CALL_LOG:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                return ApplicationNekt.getAppContext().getString(R.string.CONTENT_PHONE_PERMISSION);
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return ApplicationNekt.getAppContext().getString(R.string.CONTENT_STORAGE_PERMISSION);
            case Manifest.permission.WRITE_CALENDAR:
            case Manifest.permission.READ_CALENDAR:
                return ApplicationNekt.getAppContext().getString(R.string.CONTENT_CAL_PERMISSION);
            default:
                return null;
        }
    }

    /**
     * Reads only element 0, so [READ_SMS, READ_CONTACTS] gives the SMS title. A null list, an
     * empty list, or a permission outside the five groups leaves title null, because no case
     * matches and there is no default branch.
     */
    public static String getPermissionTitle(ArrayList<String> permissions) {
        String title = null;
        if (permissions != null && permissions.size() > 0) {

            switch (permissions.get(0)) {
                case Manifest.permission.READ_CONTACTS:
                case Manifest.permission.WRITE_CONTACTS:
                case Manifest.permission.GET_ACCOUNTS:
                    title = ApplicationNekt.getAppContext().getString(R.string.TITLE_CONTACTS_PERMISSION);
                    break;
                case Manifest.permission.READ_SMS:
                case Manifest.permission.SEND_SMS:
                case Manifest.permission.RECEIVE_SMS:
                    title = ApplicationNekt.getAppContext().getString(R.string.TITLE_SMS_PERMISSION);
                    break;
                case Manifest.permission.CALL_PHONE:
                case Manifest.permission.READ_PHONE_STATE:
                case Manifest.permission.READ_CALL_LOG:
                case Manifest.permission.WRITE_CALL_LOG:
                case Manifest.permission.PROCESS_OUTGOING_CALLS:
                    title = ApplicationNekt.getAppContext().getString(R.string.TITLE_PHONE_PERMISSION);
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    title = ApplicationNekt.getAppContext().getString(R.string.TITLE_STORAGE_PERMISSION);
                    break;
                case Manifest.permission.WRITE_CALENDAR:
                case Manifest.permission.READ_CALENDAR:
                    title = ApplicationNekt.getAppContext().getString(R.string.TITLE_CAL_PERMISSION);
                    break;
            }
        }
        return title;
    }

    /**
     * Below API 23 overlay drawing needs no user grant at run time, so the result is true. From 23
     * on, the system setting for this app decides.
     */
    public static boolean canDrawOverlays() {
        boolean status = true;
        if(Build.VERSION.SDK_INT >= 23) {
            status = Settings.canDrawOverlays(ApplicationNekt.getAppContext());
        }
        return status;
    }

    /**
     * Passes only the first element to describePermission, so null comes back for null or empty
     * input as well as for unmapped permissions.
     */
    public static String getPermissionDescription(ArrayList<String> permissions) {

        if (permissions != null && permissions.size() > 0) {
            return describePermission(permissions.get(0));
        }
        return null;
    }

    /**
     * API 23 is the level where permissions started being granted at run time. That is why every
     * has* check returns true below it.
     */
    public static boolean isMarshmallowOrLater() {
        return (Build.VERSION.SDK_INT >= 23);
    }

    // Basic methods for checks if a permission is there. List is unexhaustive
    public static boolean hasPhoneStatePermission() {
        boolean hasPermission = true;  // by default it is on on pre-marshmallow
        if (!PermissionHelper.isMarshmallowOrLater()) {
            return hasPermission;
        }
        // Checks READ_PHONE_STATE alone. hasPhonePermissions also requires CALL_PHONE.
        if (ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }
        return hasPermission;
    }

    public static boolean hasCalendarPermission() {
        boolean hasPermission = true;  // by default it is on on pre-marshmallow
        if (!PermissionHelper.isMarshmallowOrLater()) {
            return hasPermission;
        }
        // Only READ_CALENDAR is checked, so holding WRITE_CALENDAR alone still gives false.
        if (ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }
        return hasPermission;
    }

    public static boolean hasSmsPermissions() {
        boolean hasPermission = true;  // by default it is on on pre-marshmallow
        if (!PermissionHelper.isMarshmallowOrLater()) {
            return hasPermission;
        }
        // All three SMS permissions must be granted. The || chain stops at the first denial, so
        // READ_SMS granted but SEND_SMS denied returns false without checking RECEIVE_SMS.
        if (ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }
        return hasPermission;
    }

    public static boolean hasPhonePermissions() {
        boolean hasPermission = true;  // by default it is on on pre-marshmallow
        if (!PermissionHelper.isMarshmallowOrLater()) {
            return hasPermission;
        }
        // Needs both READ_PHONE_STATE and CALL_PHONE, and missing either one gives false.
        if (ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }
        return hasPermission;
    }

    public static boolean hasCallLogPermissions() {
        boolean hasPermission = true;  // by default it is on on pre-marshmallow
        if (!PermissionHelper.isMarshmallowOrLater()) {
            return hasPermission;
        }
        // Here call-log access means READ_CALL_LOG together with PROCESS_OUTGOING_CALLS.
        // WRITE_CALL_LOG has its own check in hasWriteCallLogPermission.
        if (ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }
        return hasPermission;
    }

    public static boolean hasWriteCallLogPermission() {
        boolean hasPermission = true;  // by default it is on on pre-marshmallow
        if (!PermissionHelper.isMarshmallowOrLater()) {
            return hasPermission;
        }
        // Only WRITE_CALL_LOG is checked, so this can be true while hasCallLogPermissions is
        // false.
        if (ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }
        return hasPermission;
    }

    public static boolean hasContactsPermissions() {
        boolean hasPermission = true;  // by default it is on on pre-marshmallow
        if (!PermissionHelper.isMarshmallowOrLater()) {
            return hasPermission;
        }
        // Read and write are both required, so an app holding only READ_CONTACTS reports false.
        // GET_ACCOUNTS is grouped with contacts for titles but is not checked here.
        if (ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }
        return hasPermission;
    }
    public static boolean hasReadSmsPermission() {
        boolean hasPermission = true;  // by default it is on on pre-marshmallow
        if (!PermissionHelper.isMarshmallowOrLater()) {
            return hasPermission;
        }
        // Narrower than hasSmsPermissions because READ_SMS alone decides. It can return true while
        // that method returns false.
        if (ContextCompat.checkSelfPermission(ApplicationNekt.getAppContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }
        return hasPermission;
    }
}
