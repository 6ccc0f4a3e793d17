/*
 * Lets the user write and schedule a reminder for the bubble selected in RoloscopeManager, and
 * writes every edit through ContactDataUpdater as it happens. When no stored record exists yet
 * (reminderId 0), the first change enqueues an insert. The insert's id comes back through
 * requestCallback, and later text, date or time changes then update that id. Save and cancel set
 * finishPending so that the next callback closes the overlay. The addRequestPending, draftPending
 * and savePending flags let a save or cancel made while an insert is still in flight be applied to
 * the new id once it arrives. onViewCreated must bind the views before onHiddenChanged(false) runs
 * resetForm and then loadReminder.
 */
package com.velsalin.rolo.roloscope;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.model.ContactMeta;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

public class AddReminderFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * editMode becomes EDIT_REMINDER only when loadReminder got a reminder whose createdAt is
     * non-zero; otherwise it is ADD_REMINDER.
     */
    private static final int ADD_REMINDER = 0;
    private static final int EDIT_REMINDER = 1;

    /**
     * Obtained once in onViewCreated; every write below passes requestCallback so results come
     * back to the same handler.
     */
    private ContactDataUpdater reminderManager;

    private EditText editText;
    private TextView dateText;
    private TextView timeText;
    private TextView titleText;
    private TextView confirmMessageText;
    private RoloButton saveButton;
    private View confirmAlertLayout;
    private View timeAlertLayout;

    /**
     * 0 means no stored record yet; set from the loaded reminder's createdAt or from the id
     * returned by an insert.
     */
    private long reminderId = 0;
    /**
     * setTime and setDate always assign reminderTime and pendingTime the same value; pendingTime
     * is read only for the date picker's minimum date.
     */
    private long reminderTime = 0;
    private long pendingTime = 0;
    /**
     * Becomes true after the first user edit; it decides whether closing asks for confirmation and
     * whether the text watcher still needs to send an insert.
     */
    public boolean changed = false;
    /**
     * Set by save or cancel so the next requestCallback result closes the overlay instead of being
     * handled as a normal result.
     */
    public boolean finishPending = false;
    private ConversationInfo reminder;
    private int editMode = 0;
    /**
     * Both are reset when a picker opens and set on its first callback, so a repeated set callback
     * from the same dialog is ignored.
     */
    private boolean dateDialogShown;
    private boolean timeDialogShown;

    /**
     * True from enqueueInsert until the next callback; while set, sendAddReminder drops further
     * inserts.
     */
    private boolean addRequestPending = false;
    /**
     * Copied from addRequestPending on save (both) or cancel (draftPending only), telling the
     * callback to follow up on the id that the in-flight insert returns.
     */
    private boolean savePending = false;
    private boolean draftPending = false;

    /**
     * Clears per-session form state before a new load; addRequestPending, savePending,
     * draftPending and the reminder field are left as they are.
     */
    private void resetForm() {

        timeAlertLayout.setVisibility(View.GONE);
        confirmAlertLayout.setVisibility(View.GONE);

        // The watcher is detached first so that clearing the text below does not enqueue an insert
        // or update.
        editText.removeTextChangedListener(textWatcher);

        editText.setText(null);
        editMode = 0;
        reminderId = 0;
        reminderTime = 0;
        pendingTime = 0;
        changed = false;
        dateDialogShown = false;
        timeDialogShown = false;
        finishPending = false;
    }

    /**
     * A non-zero defaultTime is shown as is; 0 gives tomorrow at 08:00 with the current seconds
     * kept, e.g. Tuesday 15:42:17 becomes Wednesday 08:00:17.
     */
    private void applyTime(long defaultTime) {

        Calendar calendar = Calendar.getInstance();

        if (defaultTime != 0)
            calendar.setTimeInMillis(defaultTime);
        else {
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
        }

        // setDate and setTime receive the same calendar, so both labels and both time fields
        // agree.
        setDate(calendar);
        setTime(calendar);
    }

    /**
     * Pushes text edits immediately: with an id, every keystroke enqueues an update carrying the
     * full text and status 3; without one, only the first change sends an insert.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            // Keystrokes typed after the first one while the insert is in flight are not sent on
            // their own; they go out with the next change after the id arrives.
            if (reminderId != 0)
                // edit case
                reminderManager.enqueueCtcStatus(reminderId, editText.getText().toString(),
                        3, reminderTime, requestCallback);
            else if (!changed) {
                // add case
                RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();
                // With a non-empty photo URI the insert gets no extra id argument; otherwise the
                // normalized number is passed as the trailing id.
                if (!Utilities.isEmpty2(bubble.getPhotoUri()))
                    sendAddReminder(
                            bubble.getPhotoUri(), editText.getText().toString(),
                            103,
                            reminderTime, 3);
                else sendAddReminder(bubble.getPhotoUri(), editText.getText().toString(),
                        103, reminderTime,
                        3, bubble.getNormalizedNumber());
            }

            // Set after dispatching, so the check above sees the state from before this edit.
            if (!changed)
                changed = true;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Opens with the hour and minute of reminderTime in 12-hour view; a chosen time is stored and
     * sent right away, like a text edit.
     */
    private void showTimePicker(Context context) {

        timeDialogShown = false;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(reminderTime);
        int theme = Build.VERSION.SDK_INT >= 21 ? R.style.DialogTheme : -1;
        TimePickerDialog timePicker =
                new TimePickerDialog(context, theme, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        if (timeDialogShown) return;
                        timeDialogShown = true;

                        Calendar newCalendar = Calendar.getInstance();
                        newCalendar.setTimeInMillis(reminderTime);
                        newCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        newCalendar.set(Calendar.MINUTE, minute);

                        // A moment that is already past is rejected: the alert is shown and
                        // reminderTime stays unchanged, e.g. 09:30 today chosen at 10:00.
                        if (newCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            timeAlertLayout.setVisibility(View.VISIBLE);
                            return;
                        }

                        // reminderTime is updated before the write below, so the update carries
                        // the new time.
                        setTime(newCalendar);

                        if (!changed)
                            changed = true;

                        if (reminderId != 0)
                            // edit case
                            reminderManager.enqueueCtcStatus(reminderId,
                                    editText.getText().toString(),
                                    3, reminderTime, requestCallback);
                        else {
                            RoloBubble bubble =
                                    RoloscopeManager.getInstance().getSelectedBubble();
                            if (!Utilities.isEmpty2(bubble.getPhotoUri()))
                                sendAddReminder(bubble.getPhotoUri(), editText.getText().toString(),
                                        103,
                                        reminderTime, 3);
                            else sendAddReminder(bubble.getPhotoUri(), editText.getText().toString(),
                                    103, reminderTime,
                                    3, bubble.getNormalizedNumber());
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePicker.show();
    }

    private void setTime(Calendar calendar) {

        reminderTime = calendar.getTimeInMillis();
        pendingTime = reminderTime;
        timeText.setText(DateFormats.formatCompactTime(calendar.getTimeInMillis()));
    }

    /**
     * Opens on the date of reminderTime; a chosen date is stored and sent right away, with the
     * minimum selectable date computed below.
     */
    private void showDatePicker(Context context) {

        dateDialogShown = false;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(reminderTime);
        int theme = Build.VERSION.SDK_INT >= 21 ? R.style.DialogTheme : -1;

        DatePickerDialog datePickerDialog =
                new DatePickerDialog(context, theme, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        if (dateDialogShown) return;
                        dateDialogShown = true;

                        Calendar newCalendar = Calendar.getInstance();
                        newCalendar.setTimeInMillis(reminderTime);
                        // Only the year, month and day change; the hour and minute already in
                        // reminderTime are kept.
                        newCalendar.set(year, monthOfYear, dayOfMonth);

                        // If the kept time on the chosen day has already passed, the calendar is
                        // adjusted by Utilities.setNightTime and the time label is refreshed;
                        // setDate runs in both cases.
                        if (newCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            Utilities.setNightTime(newCalendar);
                            setTime(newCalendar);
                        }

                        setDate(newCalendar);

                        // Set unconditionally, unlike the guarded assignment in the time picker.
                        changed = true;
                        if (reminderId != 0)       // edit case
                            reminderManager.enqueueCtcStatus(reminderId,
                                    editText.getText().toString(),
                                    3, reminderTime, requestCallback);
                        else {
                            RoloBubble bubble =
                                    RoloscopeManager.getInstance().getSelectedBubble();
                            if (!Utilities.isEmpty2(bubble.getPhotoUri()))
                                sendAddReminder(bubble.getPhotoUri(), editText.getText().toString(),
                                        103,
                                        reminderTime, 3);
                            else sendAddReminder(bubble.getPhotoUri(), editText.getText().toString(),
                                    103, reminderTime,
                                    3, bubble.getNormalizedNumber());
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

        // The minimum is normally today at midnight. If the form is unchanged and a loaded
        // reminder lies in the past, that reminder's day is used, e.g. a reminder from three days
        // ago at 14:00 gives that day at 00:00:00.000.
        Calendar minDate = Calendar.getInstance();
        if (!changed && pendingTime < System.currentTimeMillis())
            minDate.setTimeInMillis(pendingTime);
        minDate.set(Calendar.HOUR_OF_DAY, minDate.getMinimum(Calendar.HOUR_OF_DAY));
        minDate.set(Calendar.MINUTE, minDate.getMinimum(Calendar.MINUTE));
        minDate.set(Calendar.SECOND, minDate.getMinimum(Calendar.SECOND));
        minDate.set(Calendar.MILLISECOND, minDate.getMinimum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Formats with Utilities.formatTime; the time label is left to setTime.
     */
    private void setDate(Calendar calendar) {

        pendingTime = calendar.getTimeInMillis();
        reminderTime = calendar.getTimeInMillis();
        String date = Utilities.formatTime(calendar.getTimeInMillis());
        dateText.setText(date);
    }

    /**
     * reminder may be null for a new entry. Its lastSent seeds the time (0 gives the default), and
     * its createdAt becomes reminderId.
     */
    private void loadReminder(ConversationInfo reminder) {

        this.reminder = reminder;
        RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();

        String displayName =
                bubble.getDisplayName() != null ? bubble.getDisplayName() : bubble.getRawNumber();
        titleText.setText(displayName);

        long lastSent = 0;

        if (reminder != null) {
            lastSent = reminder.getLastSent() != 0 ? reminder.getLastSent() : 0;
            reminderId = reminder.getCreatedAt();

            // The loaded text is set before the watcher is attached below, so loading itself sends
            // nothing.
            if (!Utilities.isEmpty2(reminder.getSubtitle())) {
                editText.setText(reminder.getSubtitle());
                editText.setSelection(reminder.getSubtitle().length());
            }
        } else {
            reminderId = 0;
        }

        // Any non-zero id means edit mode; the confirm message and save label follow from it.
        editMode = EDIT_REMINDER;
        if (reminderId == 0)
            editMode = ADD_REMINDER;

        if (editMode == EDIT_REMINDER) {
            confirmMessageText.setText(getString(R.string.confirm_reminder_edit));
            saveButton.setText(getString(R.string.update_button));
        } else {
            confirmMessageText.setText(getString(R.string.confirm_reminder));
            saveButton.setText(getString(R.string.ro_set));
        }

        editText.addTextChangedListener(textWatcher);
        // Runs last, after the watcher is attached; setDate and setTime do not touch the text, so
        // no write is triggered.
        applyTime(lastSent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.ro_add_reminders_fragment, container, false);
    }

    /**
     * Each time the fragment is shown, the form is rebuilt from the hosting RoloscopeOverlay's
     * presenter.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // whenever the fragment is shown, reset the current reminder
        if (!hidden) {
            resetForm();
            // The host activity is cast to RoloscopeOverlay, so this fragment only works inside
            // that activity.
            loadReminder(((RoloscopeOverlay) getActivity()).presenter);

            // announce analytics
            if (isVisible())
                AnalyticsTracker.getInstance().trackEventStub("Roloscope - Add Reminder");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no selected bubble the activity is finished and no views are bound, since every
        // handler reads the selected bubble.
        if (RoloscopeManager.getInstance().getSelectedBubble() == null) {
            Utilities.log(5, "### Bubble list cleared before add reminders fragment " +
                    "opened.");
            getActivity().finish();
            return;
        }

        reminderManager = ContactDataUpdater.getInstance();
        editText = (EditText) view.findViewById(R.id.ro_add_reminders_edit_text);
        saveButton = (RoloButton) view.findViewById(R.id.ro_add_reminders_save_text);
        confirmAlertLayout = view.findViewById(R.id.ro_add_reminders_confirm_alert_layout);
        timeAlertLayout = view.findViewById(R.id.ro_add_reminders_time_alert_layout);
        titleText = (TextView) view.findViewById(R.id.ro_add_reminders_title_text);
        confirmMessageText = (TextView) view.findViewById(R.id.ro_add_reminders_confirm_message);
        dateText = (TextView) view.findViewById(R.id.ro_add_reminders_calender_date);
        timeText = (TextView) view.findViewById(R.id.ro_add_reminders_calender_time);

        view.findViewById(R.id.ro_add_reminders_close_layout).setOnClickListener(this);
        view.findViewById(R.id.ro_add_reminders_save_text).setOnClickListener(this);
        view.findViewById(R.id.ro_add_reminders_confirm_cancel_button).setOnClickListener(this);
        view.findViewById(R.id.ro_add_reminders_confirm_save_button).setOnClickListener(this);
        view.findViewById(R.id.ro_add_reminders_alert_ok_text).setOnClickListener(this);
        view.findViewById(R.id.ro_add_reminders_date_layout).setOnClickListener(this);
        view.findViewById(R.id.ro_add_reminders_time_layout).setOnClickListener(this);
        confirmAlertLayout.setOnClickListener(this);
        timeAlertLayout.setOnClickListener(this);

        // themed icons
        int[] icons = ThemeIconResources.getInstance().getIconIds(20);

        ((ImageView) view.findViewById(R.id.ro_add_reminders_calender_icon))
                .setImageResource(icons[0]);
        ((ImageView) view.findViewById(R.id.ro_add_reminders_time_icon))
                .setImageResource(icons[1]);
        int[] icons2 = ThemeIconResources.getInstance().getIconIds(19);
        ((ImageView) view.findViewById(R.id.ro_add_reminders_close))
                .setImageResource(icons2[0]);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; clicks on the two alert layouts themselves match no case and are
        // ignored.
        switch (view.getId()) {
            // Unchanged forms close at once; otherwise the confirm alert asks whether to keep
            // editing or discard.
            case R.id.ro_add_reminders_close_layout:
                Utilities.hideKeyboardFromActivity(getActivity());
                if (changed)
                    confirmAlertLayout.setVisibility(View.VISIBLE);
                else closeOverlay();
                break;
            // Refuses a reminderTime that is not in the future, then writes the final version with
            // status 1.
            case R.id.ro_add_reminders_save_text:
                Utilities.hideKeyboardFromActivity(getActivity());
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reminderTime);
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    timeAlertLayout.setVisibility(View.VISIBLE);
                    return;
                }

                RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();
                // If an insert is still in flight, sendAddReminder below returns without sending,
                // and these flags make the callback apply the status 1 update to the id it
                // receives.
                savePending = draftPending = addRequestPending;
                // edit case
                if (reminderId != 0)
                    reminderManager.enqueueDataUpdate(reminderId, editText.getText().toString(),
                            reminderTime, 1, requestCallback);
                else {
                    if (!Utilities.isEmpty2(bubble.getPhotoUri()))
                        sendAddReminder(bubble.getPhotoUri(), editText.getText().toString(),
                                103,
                                reminderTime, 1);
                    else sendAddReminder(bubble.getPhotoUri(), editText.getText().toString(),
                            103, reminderTime,
                            1, bubble.getNormalizedNumber());
                }
                // The toast appears before the write completes; the overlay closes later, when
                // requestCallback sees finishPending.
                if (editMode == ADD_REMINDER)
                    Utilities.showToast(view.getContext(), ApplicationNekt.getAppContext()
                            .getString(R.string.reminder_saved));
                else if (editMode == EDIT_REMINDER)
                    Utilities.showToast(view.getContext(), ApplicationNekt.getAppContext()
                            .getString(R.string.reminder_modified));
                // Only lowers the bubble's draft count when an existing reminder with status 3 is
                // saved.
                decrementCount(bubble);

                changed = false;
                finishPending = true;
                break;

            // Only hides the confirm alert and returns to the form; nothing is written.
            case R.id.ro_add_reminders_confirm_save_button:
                confirmAlertLayout.setVisibility(View.GONE);
                break;

            // Discards the session: a record inserted during it gets enqueueIdUpdate, and an
            // edited reminder is rewritten with its originally loaded text, status and lastSent.
            case R.id.ro_add_reminders_confirm_cancel_button:
                if (reminderId != 0) {
                    // In EDIT_REMINDER mode reminder is non-null, because that mode needs an id
                    // taken from it.
                    if (editMode == ADD_REMINDER)
                        // add request
                        reminderManager.enqueueIdUpdate(reminderId, requestCallback);
                    else
                        // edit req
                        reminderManager.enqueueCtcStatus(reminderId, reminder.getSubtitle(),
                                reminder.getStatus(),
                                reminder.getLastSent(), requestCallback);
                }

                savePending = false;
                draftPending = addRequestPending;
                changed = false;
                finishPending = true;
                // With no record and no insert in flight no callback will arrive, so the overlay
                // closes here instead of waiting.
                if (reminderId == 0 && !addRequestPending) {
                    finishPending = false;
                    closeOverlay();
                }
                break;

            case R.id.ro_add_reminders_date_layout:
                showDatePicker(view.getContext());
                break;

            case R.id.ro_add_reminders_time_layout:
                showTimePicker(view.getContext());
                break;

            case R.id.ro_add_reminders_alert_ok_text:
                timeAlertLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Floors the count at 0, e.g. a count of 0 stays 0 rather than becoming -1.
     */
    private void decrementCount(RoloBubble bubble) {

        if (editMode == EDIT_REMINDER && reminder != null &&
                reminder.getStatus() == 3) {
            int draftCount = bubble.getDraftCount();
            bubble.setDraftCount(draftCount > 0 ? draftCount - 1 : 0);
        }
    }

    private void closeOverlay() {
        ((RoloscopeOverlay) getActivity()).showDefaultView();
    }

    /**
     * Single handler for every request. Each result clears addRequestPending, whatever its
     * callbackId. While finishing, it either chains a follow-up for a newly inserted id or closes
     * the overlay.
     */
    private ValueCallback requestCallback = new ValueCallback() {
        @Override
        public void onResult(Object result, int callbackId) {

            addRequestPending = false;
            if (finishPending) {
                // For callbackId 88 the result is an ArrayList holding the new Long id at index 0
                // and a ContactMeta at index 1; an id of 0 skips chaining and closes.
                if (draftPending && callbackId == 88 && result != null && AddReminderFragment.this.reminderId == 0
                        && (Long) ((ArrayList) result).get(0) != 0) {
                    draftPending = false;
                    long insertedId = (Long) ((ArrayList) result).get(0);
                    AddReminderFragment.this.reminderId = insertedId;
                    // The chained request's own callback then arrives with draftPending false and
                    // closes the overlay.
                    if (savePending)
                        reminderManager.enqueueDataUpdate(insertedId, editText.getText().toString(),
                                reminderTime, 1, requestCallback);
                    else reminderManager.enqueueIdUpdate(insertedId, requestCallback);
                    return;
                }
                closeOverlay();
                finishPending = false;
                return;
            }

            // Outside finishing, an insert result either reports failure (id 0) or stores the id
            // so later edits update that record.
            if (callbackId == 88 && result != null) {
                ArrayList outcome = (ArrayList) result;

                long reminderId = (Long) outcome.get(0);
                if (reminderId == 0) {
                    Utilities.log(5, "Unable to add reminder");
                    Utilities.showToast(getActivity(), ApplicationNekt.getAppContext()
                            .getString(R.string.unable_to_add_reminder));
                } else {
                    ContactMeta meta = (ContactMeta) outcome.get(1);
                    // This check only logs; the stored id is kept either way.
                    if (meta != null && meta.getRank() == 103 &&
                            (!meta.isBlocked() || !meta.isStarred())) {
                        Utilities.log(5, "Reminder either checked only for me or your " +
                                "friend doesn't have Reminder feature");
                    }
                    AddReminderFragment.this.reminderId = reminderId;
                }
            }
        }
    };

    /**
     * Enqueues at most one insert at a time; the id varargs are forwarded unchanged, either empty
     * or holding the normalized number.
     */
    private void sendAddReminder(String number, String reminder, int rank, long reminderTime,
                                 int status, String... id) {

        if (addRequestPending)
            return;

        // Tracked before the guard flag is set, once per insert actually sent.
        AnalyticsTracker.getInstance().trackEvent("add_reminder_v2");
        reminderManager.enqueueInsert(number, reminder, rank, reminderTime, status,
                requestCallback, id);
        addRequestPending = true;
    }
}
