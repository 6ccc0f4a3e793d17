package com.velsalin.rolo.util;

import android.Manifest;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;

import java.util.ArrayList;

/**
 * The title and explanation the permission dialog shows for the Android permissions it is about to
 * ask for: one line for each group (contacts, phone, SMS, storage, calendar) among them.
 */
public class PermissionTexts {

    private static final String[][] GROUPS = {
            {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS},
            {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS},
            {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
            {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}
    };
    private static final int[] TITLES = {R.string.permission_title_contacts, R.string.permission_title_phone,
            R.string.permission_title_sms, R.string.permission_title_storage, R.string.permission_title_calendar};
    private static final int[] DESCRIPTIONS = {R.string.permission_desc_contacts, R.string.permission_desc_phone,
            R.string.permission_desc_sms, R.string.permission_desc_storage, R.string.permission_desc_calendar};

    /** The title of the first group the permissions belong to. */
    public static String getTitle(ArrayList<String> permissions) {
        for (int group = 0; group < GROUPS.length; group++) {
            if (inGroup(permissions, group)) {
                return ApplicationNekt.getAppContext().getString(TITLES[group]);
            }
        }
        return ApplicationNekt.getAppContext().getString(R.string.permission_title_default);
    }

    /** Why the app needs each group the permissions belong to, one group a line. */
    public static String getDescription(ArrayList<String> permissions) {
        StringBuilder text = new StringBuilder();
        for (int group = 0; group < GROUPS.length; group++) {
            if (inGroup(permissions, group)) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(ApplicationNekt.getAppContext().getString(DESCRIPTIONS[group]));
            }
        }
        return text.toString();
    }

    private static boolean inGroup(ArrayList<String> permissions, int group) {
        for (String permission : GROUPS[group]) {
            if (permissions.contains(permission)) {
                return true;
            }
        }
        return false;
    }
}
