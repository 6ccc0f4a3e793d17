/*
 * Holds shared constants: UI labels read from string resources, lists of name titles and family
 * words, database table names, retry delays and string keys. Most label fields are filled from
 * ApplicationNekt.getAppContext() when the class first loads, so the application context must
 * exist before any field here is read. The labels are resolved only once, so a later language
 * change does not update them. Some labels are upper-cased when loaded and others keep the case of
 * the resource.
 */
package com.velsalin.rolo.calllog;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;

public class Constants2 {

    public static final CharSequence defaultAvatarPath = "abs.twimg.com/sticky/default_profile_images";
    public static String dateTimeFormat = " yyyy-MM-dd HH:mm:ss";

    public static final String snoozeTitle = ApplicationNekt.getAppContext().getString(R.string.snooze_tittle).toUpperCase();
    public static final String callLabel = ApplicationNekt.getAppContext().getString(R.string.call).toUpperCase();
    public static final String sendLabel = ApplicationNekt.getAppContext().getString(R.string.send).toUpperCase();
    public static final String otherLabel = ApplicationNekt.getAppContext().getString(R.string.label_other);
    public static final String birthdayLabel = ApplicationNekt.getAppContext().getString(R.string.birthday);
    public static final String anniversaryLabel = ApplicationNekt.getAppContext().getString(R.string.anniversary);
    /**
     * All four fallback labels point to the same otherLabel string, so changing otherLabel's
     * resource changes every one of them.
     */
    public static final CharSequence  fallbackLabel1 = otherLabel;
    public static final CharSequence  fallbackLabel2 = otherLabel;
    public static final CharSequence  fallbackLabel3 = otherLabel;
    public static final CharSequence fallbackLabel4 = otherLabel;
    /**
     * Permission names kept as plain strings and passed along as a group.
     */
    public static final String[] facebookPermissions = new String[]{"email", "user_birthday", "user_location", "user_posts", "user_friends", "public_profile"};
    /**
     * Delays in milliseconds: 1 s, 5 s and 30 s, in rising order.
     */
    public static final long[] retryDelays = new long[]{1000, 5000, 30000};

    /**
     * Each title appears both with and without a trailing period, for example "Dr" and "Dr.".
     */
    public static final String[] honorifics = {"Capt","Capt.","Captain","Captain.", "Col","Col.", "Colonel", "Colonel.", "Dr","Dr.","Esq", "Esq.", "Gen","Gen.","General","General.","Miss","Miss.","Mr","Mr.", "Mrs","Mrs.","Ms","Ms.", "Prof","Prof.", "Rev", "Rev."};
    public static final String[] relationTerms = new String[]{"Son", "Daughter", "Dad", "Daddy", "Mom", "Mummy", "Father", "Mother", "Brother", "Sister", "Bro", "Sis", "Cousin", "wife", "husband", "hubby", "uncle", "aunt", "aunty", "niece", "Friend", "buddy", "Appa", "Amma", "Ms", "Papa", "Maa"};
    public static final int[][] codeTable = new int[][] {{101, 100, 101, 109, 100, 101, 101, 101}, {102, 103, 104, 103, 107, 100, 100, 102}, {105, 106, 105, 106, 107, 108, 100, 110},{105, 106, 105, 106, 107, 108, 100, 110}};
    /**
     * Table names in one fixed order; code that picks by index depends on this order.
     */
    public static final String[] tableNames = new String[]{"contacts", "raw_contacts", "contact_data", "bucket", "bucket_mapping", "known_keywords", "possible_matches", "rejected_merge", "network", "settings",
            "userdatav2", "userdata", "profile_data", "phone_logs", "msg_threads", "blocked_list", "groups", "reqs", "resps", "feedback"};

    /**
     * Both names also appear in tableNames.
     */
    public static final String[] syncTables = new String[]{"network", "settings"};

    public static String launchedFromKey = "launchedFrom";
    public static String isFromSearchKey = "isFromSearch";
    /**
     * Unlike the labels around it, acceptLabel is not upper-cased.
     */
    public static final String acceptLabel =  ApplicationNekt.getAppContext().getString(R.string.accept);
    public static final String rejectLabel =  ApplicationNekt.getAppContext().getString(R.string.reject).toUpperCase();
    public static final String viewProfileLabel = ApplicationNekt.getAppContext().getString(R.string.snackbar_view_profile_button).toUpperCase();



}
