/*
 * Keeps two space-separated id lists in preferences, savedSmsIds and savedThreadIds, appended
 * together so position N in one pairs with position N in the other, and reads bill reminders and
 * travel notes back from JSON in the data15 column of ContactDatabase reminder rows. The save
 * paths append and then normalise whitespace, removeIds rewrites both lists only when their
 * lengths match, and the contains checks split on single spaces. Duplicate checks for reminders
 * and notes compare against database rows, not the id lists.
 */
package com.velsalin.rolo.ui.support;

import android.database.Cursor;
import android.util.Log;

import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class BillsPersistor {

    /**
     * Appends one pair; the leading space is collapsed away by normalizeIds when the list was
     * empty.
     */
    public static void saveIds(String smsId, String threadId) {
        saveThreadIds(getSavedThreadIds() + " " + threadId);
        saveSmsIds(getSavedSmsIds() + " " + smsId);
    }

    /**
     * Builds both suffixes in one pass so each reminder's thread and SMS ids land at the same
     * position, then appends them; null or empty input stores nothing.
     */
    public static void saveReminders(ArrayList<BillerSms> reminders) {
        if (isNullOrEmpty(reminders)) {
            return;
        }

        String threadIds = "";
        String smsIds = "";
        for (BillerSms r : reminders) {
            threadIds += " " + r.getThreadId();
            smsIds += " " + r.getSmsId();
        }

        saveThreadIds(getSavedThreadIds() + threadIds);
        saveSmsIds(getSavedSmsIds() + smsIds);
    }

    /**
     * Matches against reminders parsed from the database, not the id lists; no stored reminders
     * gives false.
     */
    public static boolean isSavedReminder(BillerSms reminderToCheck) {
        // Load all saved reminders
        ArrayList<BillerSms> reminders = loadSmsReminders(false);

        if (reminders == null) {
            return false;
        }

        logMessage("Check if saved: " + reminderToCheck.describe());

        // Now loop through the saved reminders and find if there's a match
        for (BillerSms eachReminder : reminders) {
            if (isSameReminder(reminderToCheck, eachReminder)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Senders must have '-' at the same index. With no '-', equal senders alone decide the match
     * and date and amount are not compared. Otherwise the parts from '-' on are compared ignoring
     * case, e.g. AD-BANKX and VM-bankx give -BANKX and -bankx, which match if due date and parsed
     * amount also match.
     */
    public static boolean isSameReminder(BillerSms first, BillerSms second) {
        // We need to extract the pure sender name from the format "sms-sender"
        int i1 = first.getSender().indexOf('-');
        int i2 = second.getSender().indexOf('-');

        if (i1 != i2) {
            return false;
        }

        if (i1 == -1) {  // In case '-' doesnt exist
            return first.getSender().equals(second.getSender());
        }

        String firstSender = first.getSender().substring(i1);
        String secondSender = second.getSender().substring(i2);

        boolean matchedSender = false;

        if (firstSender != null && secondSender != null) {
            matchedSender = firstSender.equalsIgnoreCase(secondSender);
        }

        boolean matchedDueDate = (first.getDueDate() == second.getDueDate());
        boolean matchedAmount = first.getParsedAmount().equals(second.getParsedAmount());

        return matchedSender && matchedDueDate && matchedAmount;
    }

    /**
     * Matches on PNR only; a null note, a null PNR or no stored notes gives false, and stored
     * notes without a PNR are skipped.
     */
    public static boolean isSavedNote(TravelSms noteToCheck) {
        // Load all saved notes
        ArrayList<TravelSms> notes = loadNotes(false);

        if (notes == null) {
            return false;
        }

        if (noteToCheck == null) {
            return false;
        }

        if (noteToCheck.getPnr() == null) {
            return false;
        }

        // Now loop through the saved notes and find if there's a match
        for (TravelSms eachNote : notes) {
            if (eachNote.getPnr() == null) {
                continue;
            }

            if (eachNote.getPnr().equals(noteToCheck.getPnr())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exact token match after splitting on single spaces; with nothing stored the split yields one
     * empty token, so only an empty id would match.
     */
    public static boolean containsSmsId(String id) {
        String[] array = getSavedSmsIds().split(" ");

        for (String e : array) {
            if (e.equals(id)) {
                return true;
            }
        }

        return false;
    }

    public static String getSavedSmsIds() {
        String allSmsIds = AppPreferences.getString2("savedSmsIds");
        return allSmsIds == null ? "" : allSmsIds.trim();
    }

    /**
     * Keeps only rows whose data15 JSON TravelSms.isTravelJson accepts; returns null both on query
     * failure and when no notes are found.
     */
    private static ArrayList<TravelSms> loadNotes(boolean includeContacts) {
        Cursor cursor = ContactDatabase.getInstance().queryRemindersWithData15(includeContacts);

        if (cursor == null) {
            logMessage("Failed fetching bulk sms reminders from table");
            return null;
        }

        ArrayList<TravelSms> notes = new ArrayList<TravelSms>();

        while (cursor.moveToNext()) {       // Returns false when no rows left
            String json = cursor.getString(cursor.getColumnIndex("data15"));

            // Check if its actually a note and not a normal sms
            if (!TravelSms.isTravelJson(json)) {
                continue;
            }

            notes.add(new TravelSms(json));
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return (notes.size() > 0) ? notes : null;
    }

    /**
     * Both lists must be the same length, otherwise nothing changes. The first matching SMS id and
     * the first matching thread id are dropped independently and may sit at different positions:
     * with sms 5 7 9 and threads 1 1 2, removeIds(7, 1) leaves sms 5 9 and threads 1 2. If neither
     * id is present, both lists are just rewritten normalised.
     */
    public static void removeIds(String smsId, String threadId) {
        if (smsId == null || threadId == null) {
            return;
        }

        String[] smsArray = getSavedSmsIds().split(" ");    // First create copy of current values in DB
        String[] threadArray = getSavedThreadIds().split(" ");

        if (smsArray.length != threadArray.length) {
            logMessage("Failed to remove from cache, out of sync: sms: " + getSavedSmsIds() + " threads: " + getSavedThreadIds());
            return;
        }

        String sms2 = "";
        String thread2 = "";

        boolean removedSms = false;         // To make sure we remove only one instance
        boolean removedThread = false;      // To make sure we remove only one instance

        for (int x = 0; x < smsArray.length; x++) {  // Copy all values except the one being removed
            if (!removedSms && smsArray[x].equals(smsId)) {
                removedSms = true;          // Remove only one instance of the sms and its threadId. Dont combine these.
                // Just make it true and dont append it to the final string
            } else {
                sms2 += " " + smsArray[x];
            }

            if (!removedThread && threadArray[x].equals(threadId)) {
                removedThread = true;
            } else {
                thread2 += " " + threadArray[x];
            }
        }

        saveThreadIds(thread2);       // Save the reference strings back in DB
        saveSmsIds(sms2);
    }

    /**
     * Same single-space token match as containsSmsId, over the thread list.
     */
    public static boolean containsThreadId(String id) {
        String[] array = getSavedThreadIds().split(" ");

        for (String e : array) {
            if (e.equals(id)) {
                return true;
            }
        }

        return false;
    }

    public static String getSavedThreadIds() {
        String allThreadIds = AppPreferences.getString2("savedThreadIds");
        return allThreadIds == null ? "" : allThreadIds.trim();
    }

    /**
     * Same pattern as loadNotes for BillerSms JSON; returns null rather than an empty list, which
     * isSavedReminder treats as no match.
     */
    public static ArrayList<BillerSms> loadSmsReminders(boolean includeContacts) {
        Cursor cursor = ContactDatabase.getInstance().queryRemindersWithData15(includeContacts);

        if (cursor == null) {
            logMessage("Failed fetching bulk sms reminders from table");
            return null;
        }

        ArrayList<BillerSms> reminders = new ArrayList<BillerSms>();

        while (cursor.moveToNext()) {       // Returns false when no rows left
            String json = cursor.getString(cursor.getColumnIndex("data15"));

            // Check if its actually a reminder and not a normal sms
            if (!BillerSms.isBillerJson(json)) {
                continue;
            }

            reminders.add(new BillerSms(cursor.getString(cursor.getColumnIndex("data15"))));
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return (reminders.size() > 0) ? reminders : null;
    }

    private static boolean isNullOrEmpty(ArrayList<BillerSms> billerSms) {
        return (billerSms == null || billerSms.size() == 0);
    }

    private static void saveSmsIds(String allSmsIds) {
        allSmsIds = normalizeIds(allSmsIds);
        AppPreferences.putString("savedSmsIds", allSmsIds);
    }

    /**
     * Logs each list with its token count, skipping a list that is empty.
     */
    public static void logSavedIds() {
        int len;

        String allThreadIds = getSavedThreadIds();

        if (!allThreadIds.isEmpty()) {
            len = allThreadIds.isEmpty() ? 0 : allThreadIds.split(" ").length;
            logMessage(String.format("Saved threadIds: len[%d] value[%s]", len, allThreadIds));
        }

        String allSmsIds = getSavedSmsIds();

        if (!allSmsIds.isEmpty()) {
            len = allSmsIds.split(" ").length;
            logMessage(String.format("Saved smsIds: len[%d] value[%s]", len, allSmsIds));
        }
    }

    private static void logMessage(String message) {
        Utilities.log(Log.WARN, "---> BillsPersistor: " + message);
    }

    private static void saveThreadIds(String allThreadIds) {
        allThreadIds = normalizeIds(allThreadIds);
        AppPreferences.putString("savedThreadIds", allThreadIds);
    }

    /**
     * Collapses any whitespace run to one space and trims, removing the leading space the append
     * paths add.
     */
    private static String normalizeIds(String allIds) {
        allIds = allIds.replaceAll("\\s+", " ");        // Remove extra spaces
        allIds = allIds.trim();

        return allIds;
    }
}
