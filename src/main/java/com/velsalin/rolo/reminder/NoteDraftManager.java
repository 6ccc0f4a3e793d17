package com.velsalin.rolo.reminder;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Central class which manages all the draft functioning.
 * Draft type refers to whether draft is of note or reminder.
 */
public class NoteDraftManager {

    // singleton instance
    private static NoteDraftManager instance;

    // singleton accessor
    public static NoteDraftManager getInstance() {
        // Lazily creates the one shared instance. All draft state is kept in preferences, so the
        // instance itself holds no data.
        if (instance == null)
            instance = new NoteDraftManager();
        return instance;
    }

    /**
     * Read type of draft from preferences
     *
     * @return
     */
    private int getDraftType() {
        return AppPreferences.getInt2("NoteOrReminderDraftType");
    }

    /**
     * Read reminder-date-time from preferences
     *
     * @return
     */
    private long getReminderDateTime() {

        // For draft type 102 the stored reminder time is ignored and 0 is saved instead.
        return (getDraftType() == 102 ? 0 :
                AppPreferences.getLong2("ReminderDraftDateTime"));
    }

    /**
     * Save draft in database as a new entry
     */
    private void saveNewDraft() {

        long draftId = getDraftId();
        // A new draft must still have id 0. Any other id means it points at an existing entry, so
        // the insert is refused and the draft is not cleared. It stays pending for the next flush.
        if (draftId != 0) {
            Utilities.log(Log.WARN, "[drafts] ---> addNoteOrRem: PANIC adding an existing note/rem");
            return;
        }

        // -- construct values in content-values data structure
        ContentValues values = new ContentValues();

        values.put("ctcid", getContactId());
        values.put("data_type", getDraftType());
        values.put("data1", getDraftText());
        values.put("data2", System.currentTimeMillis());
        values.put("update_time", System.currentTimeMillis());
        values.put("status", 3);
        values.put("data4", getPhoneNo());
        values.put("data3", getReminderDateTime());
        values.put("data9", 1);
        values.put("data13", 1);

        if (AppPreferences.getSystemSetup() < 104) {
            // When this runs, draftId is always 0, because every other id returned above.
            values.put("data5", draftId);
        }

        // -- spawn background task for insertion
        Utilities.log(Log.WARN, "[drafts] ---> starting asyncTask to *ADD* to DB");

        // The task reads the values by position: ContentValues at index 0 and null at index 1.
        ArrayList<Object> dataContainer = new ArrayList<Object>(2);
        dataContainer.add(0, values);
        dataContainer.add(1, null);

        // launch the background task on the thread pool executor
        BackgroundTask bkgTask = new BackgroundTask(ApplicationNekt.getAppContext(), null,
                dataContainer, null, 88);

        // The insert runs on the shared thread pool, and clearDraft below runs right away, not
        // after it. That is fine because the values were already copied out of preferences above.
        bkgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // clear draft data
        clearDraft(draftId);
    }

    /**
     * Update existing note/reminder entry in database
     */
    private void updateExistingDraft() {

        long draftId = getDraftId();
        // An edit needs a non-zero id. With 0 the draft is left untouched rather than cleared.
        if (draftId == 0) {
            // PANIC!
            Utilities.log(Log.WARN, "[drafts] ---> editNoteOrRem: PANIC editing a non-existent note/rem");
            return;
        }

        String text = getDraftText();

        ContentValues values = new ContentValues();
        // Only the text and data7 are written on an edit. Contact, phone and reminder time stay as
        // they are.
        values.put("data6", text);
        values.put("data7", 1);

        Utilities.log(Log.WARN, "[drafts] ---> onPause: starting asyncTask to edit DB");

        // launch the task on the thread pool executor
        BackgroundTask bkgTask = new BackgroundTask(ApplicationNekt.getAppContext(), null,
                values, draftId, 145);

        bkgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // clear draft
        clearDraft(draftId);

    }

    /*--------------------------------------------------------------------------------------------
	 Below is a set of functions that provide interface to raw methods to manage draft
     ----------------------------------------------------------------------------------------------*/

    /**
     * Start a drafting session for new draft or existing editable-draft
     * [1] for new-draft behaves as a setter of draft status
     * [2] the function auto-resets previous session
     *
     * @param draftId draft to be edited, 0 if its new-draft.
     */
    public void startDraft(long draftId) {
        // A leftover draft is only logged. It is overwritten below, never flushed.
        if (hasDraft() != 0)
            Utilities.log(Log.WARN, "[drafts] ---> createDraft: PANIC detected unflushed draft");

        // set draft-Id to provided id for use in future operation
        AppPreferences.putLong("NoteOrRemDraftID", draftId);

        // set current draft status to pending (new - draftId is zero) or editable (draft-id is non-zero)
        int status = (draftId == 0 ? 1 : 2);
        // Status 1 is a new draft and 2 is an editable one. flushNewDraft and flushEditDraft each
        // act only on their own value.
        AppPreferences.putInt("NoteOrRemDraftStatus", status);

        // reset text to empty
        AppPreferences.putString("NoteOrRemDraftText", "");
    }

    /**
     * Update draft's data information + status
     * 0. pre-requisite for this method - only to be called after 'startDraft' call.
     * 1. draftId behaves as a setter into draft-ID and as a dummy guard
     *
     * @param draftId
     * @param htmlStr
     */
    public void setDraftText(long draftId, String htmlStr) {
        // set draft-Id to provided id for use in future operation
        AppPreferences.putLong("NoteOrRemDraftID", draftId);

        // For ids of 0 or less the status is not touched, so a new draft keeps the status 1 set by
        // startDraft.
        AppPreferences.putString("NoteOrRemDraftText", htmlStr);

        // activate draft-editable status but only if its an editable/existing draft.
        if (draftId > 0)
            AppPreferences.putInt("NoteOrRemDraftStatus", 2);
    }

    /**
     * Stores id, text and reminder time together. A reminderTime of 0 or less becomes 8:00 the
     * next day, and null text is stored as a placeholder string. Status changes only for positive
     * ids.
     */
    public void setDraft(long draftId, String htmlStr, long reminderTime) {

        // fall back to the default reminder time
        if (reminderTime <= 0)
            reminderTime = getDefaultReminderTime();

        // set draft-Id to provided id for use in future operation
        AppPreferences.putLong("NoteOrRemDraftID", draftId);

        // null check
        if (htmlStr == null)
            htmlStr = "<EMPTY TEXT>";
        AppPreferences.putString("NoteOrRemDraftText", htmlStr);

        AppPreferences.putLong("ReminderDraftDateTime", reminderTime);

        // activate draft-editable status but only if its an editable/existing draft.
        if (draftId > 0)
            AppPreferences.putInt("NoteOrRemDraftStatus", 2);
    }

    /**
     * Register contact on which current note/reminders is being registered
     *
     * @param contactId
     * @param phone
     */
    public void setContact(String contactId, String phone) {
        // clearDraft does not reset contact or phone, so they carry over until they are set again.
        AppPreferences.putString("NoteOrRemDraftContactID", contactId);
        AppPreferences.putString("NoteOrRemDraftPhoneNo", phone);
    }

    /**
     * Method used to check if a pending draft is there or not.
     *
     * @return 1 if editable or pending draft is detected, otherwise 0
     */
    public int hasDraft() {
        // Any non-zero status counts as a draft.
        return (AppPreferences.getInt2("NoteOrRemDraftStatus")
                == 0 ? 0 : 1);
    }

    /**
     * Read status of current draft section. 0/NONE/IDEAL/COMPLETE, 1/PENDING - new draft, 2/EDITABLE - editable draft.
     *
     * @return
     */
    public int getDraftStatus() {
        return AppPreferences.getInt2("NoteOrRemDraftStatus");
    }

    /*---------------------------------------------------------------------------------
    / Public interfaces
    /---------------------------------------------------------------------------------*/

    /**
     * Reset the current draft data and set draft status to none
     *
     * @param draftId
     */
    public void clearDraft(long draftId) {

        // Id and reminder time go to -1. Status 0 makes both flush methods return early. Contact,
        // phone and draft type are kept.
        AppPreferences.putLong("NoteOrRemDraftID", -1);
        AppPreferences.putString("NoteOrRemDraftText", "");
        AppPreferences.putLong("ReminderDraftDateTime", -1);
        AppPreferences.putInt("NoteOrRemDraftStatus", 0);
    }

    public String getDraftText() {
        return AppPreferences.getString2("NoteOrRemDraftText");
    }

    public long getDraftId() {
        return AppPreferences.getLong2("NoteOrRemDraftID");
    }

    public String getContactId() {
        return AppPreferences.getString2("NoteOrRemDraftContactID");
    }

    public String getPhoneNo() {
        return AppPreferences.getString2("NoteOrRemDraftPhoneNo");
    }

    /**
     * get reminder value for 8'o clock next day
     *
     * @return
     */
    public long getDefaultReminderTime() {
        // calculate next day date
        GregorianCalendar cal = new GregorianCalendar();
        // Always moves to the next day, even before 8:00. Called at 06:00 or 21:30 on the 31st, it
        // gives 08:00:00.000 on the 1st of the next month, in local time.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Read back when a new draft is saved. clearDraft does not reset it.
     */
    public void setDraftType(int draftType) {
        AppPreferences.putInt("NoteOrReminderDraftType", draftType);
    }

    /**
     * Only one of the two can act, since there is a single status value. A successful save clears
     * it.
     */
    public void flushAllDrafts() {
        // flush new drafts
        flushNewDraft();

        // flush edit drafts
        flushEditDraft();
    }

    public void flushNewDraft() {
        // check for new draft
        if (!(hasDraft() != 0 && getDraftStatus() == 1))
            return;

        Utilities.log(Log.WARN, "[drafts] ---> flushDraftsInNewMode: draft detected");

        // save new draft
        saveNewDraft();
    }

    public void flushEditDraft() {
        // check for edit draft
        if (!(hasDraft() != 0 && getDraftStatus() == 2))
            return;

        Utilities.log(Log.WARN, "[drafts] ---> flushDraftsInEditMode: draft detected");

        updateExistingDraft();
    }

}
