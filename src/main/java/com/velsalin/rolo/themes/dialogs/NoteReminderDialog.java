/*
 * Shows a modal dialog for writing or editing either a note or a timed reminder tied to one
 * contact, and saves, archives, deletes or discards it through ReminderManager while
 * NoteDraftManager keeps a draft in step with the user's input. onCreate calls setupDialog, which
 * registers a result callback with ReminderManager, takes the item's creation time as the record
 * id, starts a draft and then builds either the notes layout or the reminders layout from the
 * item's count. Both layouts share the edited flag, the discard confirmation overlay, the overflow
 * menu and the Back-key rules; only the reminders layout uses reminderTimeMillis, the date and
 * time pickers and the me/others check boxes. Each dismiss in this class is followed by
 * forwardResult(null, -1), so the caller hears about every close.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactMeta;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.NoteDraftManager;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.support.SmsBillsHelper;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds its editing state in fields rather than locals because the many anonymous listeners built
 * in the two setup methods read and change that state long after setup has returned.
 */
public class NoteReminderDialog extends SafeActivityDialog {

    /**
     * Host activity used for keyboard control, toasts, permission requests, the picker dialogs and
     * the invite promo dialog.
     */
    private Activity activity;
    /**
     * Record id that draft, update, cancel and delete calls key on; setupDialog copies it from
     * item.getCreatedAt(), so 0 means no record exists yet, and handleResult replaces it with the
     * id that ReminderManager reports for request code 88.
     */
    private long itemId;
    private ConversationInfo item;
    private boolean selected = false;
    /**
     * Relays ReminderManager results into handleResult; created and registered in setupDialog.
     */
    private ResultCallback callback = null;
    /**
     * Caller's callback; may be null, in which case forwardResult and handleResult simply skip it.
     */
    private ResultCallback parentCallback = null;
    /**
     * True once the user changes the text, the date, the time or a check box; Cancel and Back use
     * it to decide between closing at once and asking first. Each setup method clears it at its
     * end.
     */
    private boolean edited = false;
    /**
     * Guards the date picker's set handler so it acts once per opening; cleared each time the date
     * row is tapped.
     */
    private boolean dateChanged = false;
    /**
     * Same once-per-opening guard for the time picker's set handler.
     */
    private boolean timeChanged = false;
    /**
     * Chosen reminder time in epoch milliseconds; written only by showDate and showTime and read
     * at save time, when a picker opens and whenever the draft is updated. It stays 0 until
     * initDateTime runs near the end of the reminders setup.
     */
    private long reminderTimeMillis = 0;
    /**
     * 0 - Adding, 1 - Editing
     */
    private int mode = -1;
    /**
     * Written alongside reminderTimeMillis by showDate and showTime; the date picker reads it to
     * pick its earliest selectable day while nothing has been edited.
     */
    private long savedTimeMillis;
    private ContactItem contact;
    /**
     * Theme passed to the date and time pickers; it stays -1 unless the reminders setup finds
     * Lollipop or later and sets it to DialogTheme.
     */
    private int themeStyle = -1;
    /**
     * First extra number argument, if any; used as the display name when the contact has no title
     * and as the target of a new record when the contact has no key.
     */
    private String fallbackNumber = null;

    /**
     * Only stores its arguments; the layout is built later in onCreate. Numbers after the first
     * are ignored, and passing none leaves fallbackNumber null.
     */
    public NoteReminderDialog(Activity context, ConversationInfo item, ContactItem contact, ResultCallback callback,
                              String... number) {
        super(context);
        activity = context;
        parentCallback = callback;
        this.item = item;
        this.contact = contact;
        if (number != null && number.length > 0) {
            fallbackNumber = number[0];
        }
    }

    /**
     * Returns str with every case-insensitive occurrence of strToFind in bold, used where the
     * contact name appears more than once in a message.
     */
    private SpannableStringBuilder highlightAllMatches(String str, String strToFind) {

        ArrayList<Integer> indexes = new ArrayList<Integer>();
        // Each search restarts one character after the previous hit, so overlapping matches are
        // all found: searching "aa" in "Aaa" lower-cases both sides and yields starts 0 and 1.
        for (int i = str.toLowerCase().indexOf(strToFind.toLowerCase()); i >= 0; i = str.toLowerCase().indexOf(strToFind.toLowerCase(), i + 1)) {
            indexes.add(i);
        }

        SpannableStringBuilder spanManyBold = new SpannableStringBuilder(str);
        for (int startPos : indexes) {
            // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted right after a match would also be bold,
            // while text inserted right before it would not.
            spanManyBold.setSpan(new StyleSpan(Typeface.BOLD), startPos, startPos + strToFind.length(), Spanned
                    .SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return spanManyBold;
    }

    /**
     * Seeds the date and time labels and both time fields. A non-zero time is used as it is; 0
     * means no time yet, so the default becomes 08:00 on the next calendar day with the current
     * seconds and milliseconds kept, e.g. opened at 21:30:15 gives 08:00:15 tomorrow.
     */
    private void initDateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        if (time != 0) {
            calendar.setTimeInMillis(time);
        } else {
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
        }
        // Both calls write reminderTimeMillis from the same calendar, so their order does not
        // change the stored value.
        showDate(calendar);
        showTime(calendar);
    }

    /**
     * Shown when the user unticks the "me" box; the overlay carries a "don't show again" toggle
     * whose state lives in the image view's tag, 0 for off and 1 for on. OK hides the overlay,
     * brings the keyboard back and, if the toggle is on, stores the preference so later calls
     * return straight away.
     */
    private void showUncheckedMeAlert(Activity activity) {

        if (AppPreferences.getBoolean2("isReminderAlertShowedForUncheckedMe", false))
            return;

        final FrameLayout reminderToOthersConfirm = (FrameLayout) NoteReminderDialog.this.findViewById(R.id
                .reminder_to_others_confirm_message);
        final RelativeLayout selectOptionLayout = (RelativeLayout) reminderToOthersConfirm.findViewById(R.id
                .select_option_layout);
        selectOptionLayout.setVisibility(View.VISIBLE);
        final ImageView selectOption = (ImageView) reminderToOthersConfirm.findViewById(R.id.select_option);
        selectOption.setImageResource(R.drawable.dont_show_again_normal);
        // The tag is reset on every call because the same overlay views are shared with
        // showBothUncheckedAlert and showOtherReminderAlert.
        selectOption.setTag(0);

        TextView alertMessageContent = (TextView) NoteReminderDialog.this.findViewById(R.id.alert_message_content);
        alertMessageContent.setText(ApplicationNekt.getAppContext().getString(R.string
                .set_reminder_other_unchecked_me_message_body));

        final RoloButton confirmOkButton = (RoloButton) NoteReminderDialog.this.findViewById(R.id.set_confirm_ok_button);
        reminderToOthersConfirm.setVisibility(View.VISIBLE);
        // The keyboard is hidden while the overlay is up and shown again, on the message box, when
        // OK is tapped.
        Utilities.hideKeyboardFromActivity(activity);

        final EditText messageInput = (EditText) findViewById(R.id.message);

        confirmOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reminderToOthersConfirm.setVisibility(View.GONE);
                Utilities.showKeyboard(activity, messageInput);
                if ((int) selectOption.getTag() == 1) {
                    AppPreferences.putBoolean("isReminderAlertShowedForUncheckedMe", true);
                }
            }
        });

        // Flips the toggle between tag 0 and tag 1 and swaps its image to match; the preference
        // itself is written only on OK.
        selectOptionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if ((int) selectOption.getTag() == 0) {
                    selectOption.setTag(1);
                    selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                            .drawable.dont_show_again_selected));
                } else {
                    selectOption.setTag(0);
                    selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                            .drawable.dont_show_again_normal));
                }
            }
        });

        // An empty click listener makes the overlay clickable, so taps on it are consumed instead
        // of reaching the form behind it.
        reminderToOthersConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Builds the notes layout, fills it from item and contact, and wires Save, Cancel, the discard
     * and delete confirmations, the overflow menu and Back. Edit mode (1) starts with Save enabled
     * and the menu icon shown; add mode (0) starts with Save disabled and the menu icon hidden.
     * Notes are always written with a time of 0.
     */
    private void setupNotesDialog(final Activity activity, final ConversationInfo item, final int mode,
                                  final ContactItem contact) {
        setContentView(R.layout.dialog_notes);
        setCanceledOnTouchOutside(false);
        // The dialog cannot be closed by outside taps or the default cancel path; Back is handled
        // by the key listener set further down.
        setCancelable(false);
        final RoloButton cancelButton = (RoloButton) findViewById(R.id.cancel_button);
        final RoloButton saveButton = (RoloButton) findViewById(R.id.save_button);
        final EditText messageInput = (EditText) findViewById(R.id.message);
        final ImageView contactImage = (ImageView) findViewById(R.id.contact_image);
        final ImageView dialogMenu = (ImageView) findViewById(R.id.dialog_menu);
        final TextView profileName = (TextView) findViewById(R.id.profile_name);
        final RelativeLayout tileLayout = (RelativeLayout) findViewById(R.id.contact_tile_layout);
        final TextView letterTile = (TextView) findViewById(R.id.contact_letter_tile);
        final FrameLayout confirmAlertLayout = (FrameLayout) findViewById(R.id.confirm_alert_layout);
        final FrameLayout confirmDeleteLayout = (FrameLayout) findViewById(R.id.confirm_notes_rem_delete);
        final TextView confirmMessage = (TextView) findViewById(R.id.confirm_message);
        final RoloButton confirmCancelButton = (RoloButton) findViewById(R.id.confirm_cancel_button);
        final RoloButton confirmSaveButton = (RoloButton) findViewById(R.id.confirm_save_button);
        final RoloButton confirmedGoAhead = (RoloButton) findViewById(R.id.confirmed_go_ahead);
        final RoloButton cancelOperation = (RoloButton) findViewById(R.id.cancel_operation);
        final LinearLayout noteEditLayout = (LinearLayout) findViewById(R.id.note_edit_layout);
        final LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        final TextView menuArchive = (TextView) findViewById(R.id.menu_archive);
        final TextView menuDelete = (TextView) findViewById(R.id.menu_delete);

        //Header
        View headerLayout = findViewById(R.id.notes_header_layout);
        Resources.Theme theme = headerLayout.getContext().getTheme();
        // Header, footer and menu colours are looked up by name from the header view's theme, so
        // they follow the active app theme.
        headerLayout.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("notes_dialog_header_color", theme));

        View footerLayout = findViewById(R.id.notes_footer_layout);
        footerLayout.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("dialog_footer_color", theme));

        //Menu layout
        menuLayout.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("dialog_bg_color", theme));

        this.mode = mode;
        // In edit mode the confirmation text is switched to the edit variant; add mode keeps the
        // layout's own text.
        if (mode == 1) {
            saveButton.setEnabled(true);
            saveButton.setAlpha(1.0f);
            confirmMessage.setText(activity.getResources().getString(R.string.confirm_notes_edit));
        } else {
            saveButton.setEnabled(false);
            dialogMenu.setVisibility(View.GONE);
        }

        // An existing note's text is prefilled with the cursor placed at its end. This happens
        // before the text watcher is attached, so the prefill neither marks the dialog edited nor
        // touches the draft.
        if (!Utilities.isEmpty2(item.getSubtitle())) {
            messageInput.setText(item.getSubtitle());
            messageInput.setSelection(item.getSubtitle().length());
        }

        final String displayName;
        // When the contact has no title the number is shown instead; displayName can be null when
        // neither is available.
        if (!Utilities.isEmpty2(contact.getTitle())) {
            displayName = contact.getTitle();
        } else {
            displayName = fallbackNumber;
        }
        profileName.setText(displayName);

        String uri = null;

        // A photo is only looked up for a contact with a key; with no key or no photo URL, uri
        // stays null and the letter tile built from displayName is shown instead.
        if (contact.getKey() != null) {
            uri = Utilities.getPhotoUrl(contact);
            if (uri != null) { //If contact has available image
                letterTile.setVisibility(View.GONE);
                contactImage.setVisibility(View.VISIBLE);

                ImageUtils.loadImageUncached(uri, ApplicationNekt.getAppContext(), contactImage, Utilities
                        .getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                        Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            }
        }

        if (uri == null) {
            contactImage.setVisibility(View.GONE);
            letterTile.setVisibility(View.VISIBLE);
            AvatarHelper.setAvatarInitial(activity, tileLayout, letterTile, displayName, null);
        }

        // Clears the draft first, then writes: a non-zero itemId updates that record's note text
        // with time 0, otherwise a new record is added with 102 and time 0, keyed by the contact
        // key when there is one and by fallbackNumber otherwise. The dialog then closes, a toast
        // is shown, the caller is notified and, in add mode only, analytics events fire.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NoteDraftManager.getInstance().clearDraft(itemId);

                if (itemId != 0) {
                    ReminderManager.getInstance().updateReminderNote(item, messageInput.getText().toString(), 0);
                } else {

                    if (Utilities.isEmpty2(contact.getKey())) {
                        ReminderManager.getInstance().addReminder(null, messageInput.getText().toString(),
                                102, 0, fallbackNumber, null);
                    } else {
                        ReminderManager.getInstance().addReminder(contact.getKey(), messageInput.getText().toString(),
                                102, 0, null, new IpMessage[0]);
                    }
                }

                Utilities.log(5, "====================== " + itemId + "   " + NoteReminderDialog.this.mode);

                dismiss();
                Utilities.showToast(activity, ApplicationNekt.getAppContext().getString(R.string.note_saved));
                // The caller always receives a null result with request code -1; this is the
                // signal every closing path in this class sends.
                forwardResult(null, -1);

                // Reads the mode field, which holds the same value as the mode argument stored
                // above.
                if (NoteReminderDialog.this.mode == 0) {
                    if (isSelected()) {
                        AnalyticsTracker.getInstance().trackEvent("ezmenu_addnote");
                    }
                    AnalyticsTracker.getInstance().trackEvent("add_note_v2");
                }
            }
        });

        // Copies the text into the draft on every change and ties Save to non-empty text as judged
        // by Utilities.isEmpty2. The first change sets edited, which later makes Cancel and Back
        // ask before discarding; clearing the text disables Save and dims it to 0.38 alpha but
        // leaves edited true.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NoteDraftManager.getInstance().setDraftText(itemId, messageInput.getText().toString());
                if (!Utilities.isEmpty2(messageInput.getText().toString())) {
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1.0f);
                    if (!edited) {
                        edited = true;
                    }
                } else {
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(0.38f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping the message box or its container closes the overflow menu if it is open.
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
            }
        });

        noteEditLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
            }
        });

        // Touches on the discard confirmation close the menu and are consumed by returning true,
        // so they never reach the views behind it.
        confirmAlertLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                menuLayout.setVisibility(View.GONE);
                return true;
            }
        });

        // With unsaved edits Cancel only shows the discard confirmation; without edits it drops
        // the draft and closes straight away.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuLayout.setVisibility(View.GONE);
                if (edited) {
                    messageInput.clearFocus();
                    confirmAlertLayout.setVisibility(View.VISIBLE);
                } else {
                    NoteDraftManager.getInstance().clearDraft(itemId);
                    dismiss();
                    forwardResult(null, -1);
                }
            }
        });

        // Discard drops the draft, and for an edit-mode record also calls updateReminderContact
        // with null and time 0 before closing. itemId can become non-zero in add mode once
        // handleResult receives an id; that case only logs.
        confirmCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoteDraftManager.getInstance().clearDraft(itemId);
                if (itemId != 0) {
                    if (mode == 0) {
                        Utilities.log(5, "[drafts] ---> Discarding note: Nothing to do here");
                    } else {
                        ReminderManager.getInstance().updateReminderContact(itemId, null, 0);
                    }
                }
                dismiss();
                forwardResult(null, -1);
            }
        });

        // "Keep editing" only hides the confirmation; nothing is saved from here.
        confirmSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAlertLayout.setVisibility(View.GONE);
            }
        });

        // Opens the overflow menu and attaches the Archive and Delete listeners each time it is
        // opened.
        dialogMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.VISIBLE);
                menuArchive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Archive still closes the dialog when there is no record yet; only the
                        // status update, with 102 and time 0, is skipped.
                        NoteDraftManager.getInstance().clearDraft(itemId);
                        if (itemId != 0) {
                            ReminderManager.getInstance().updateReminderStatus(item, 102, 0);
                        }
                        dismiss();
                        forwardResult(null, -1);
                    }
                });

                menuDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuLayout.setVisibility(View.GONE);
                        // Delete does nothing more than hide the menu until a record exists; with
                        // one, it shows the delete confirmation and wires its two buttons.
                        if (itemId != 0) {
                            messageInput.clearFocus();
                            confirmDeleteLayout.setVisibility(View.VISIBLE);
                            confirmedGoAhead.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    NoteDraftManager.getInstance().clearDraft(itemId);
                                    ReminderManager.getInstance().deleteReminder(item);
                                    dismiss();
                                    forwardResult(null, -1);
                                }
                            });

                            cancelOperation.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    confirmDeleteLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            }
        });

        // Handles Back on key-up only, so one press acts once. If the confirmation is showing it
        // is hidden; if nothing was edited the dialog closes, cancelling any record that add mode
        // already created. With edits and no confirmation, the confirmation is shown and its
        // buttons are rewired.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    menuLayout.setVisibility(View.GONE);
                    // The test passes when the confirmation is anything but GONE or nothing was
                    // edited; e.g. edited true with the confirmation GONE fails both halves and
                    // goes to the asking branch, while edited false always closes or hides.
                    if (!(confirmAlertLayout.getVisibility() == View.GONE) || !edited) {
                        if (confirmAlertLayout.getVisibility() == View.VISIBLE) {
                            confirmAlertLayout.setVisibility(View.GONE);
                            return true;
                        } else {
                            if (mode == 0 && itemId != 0) {
                                ReminderManager.getInstance().cancelReminder(itemId);
                            }
                            NoteDraftManager.getInstance().clearDraft(itemId);
                            dismiss();
                            forwardResult(null, -1);
                        }
                    } else {
                        messageInput.clearFocus();
                        confirmAlertLayout.setVisibility(View.VISIBLE);
                        // Replaces the Discard listener set earlier, so once Back has shown the
                        // confirmation, Discard also cancels an add-mode record and calls
                        // updateReminderContact for any record, even if later reached through
                        // Cancel.
                        confirmCancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NoteDraftManager.getInstance().clearDraft(itemId);
                                if (mode == 0 && itemId != 0) {
                                    ReminderManager.getInstance().cancelReminder(itemId);
                                }
                                if (itemId != 0) {
                                    ReminderManager.getInstance().updateReminderContact(itemId, null, 0);
                                }
                                dismiss();
                                forwardResult(null, -1);
                            }
                        });

                        confirmSaveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmAlertLayout.setVisibility(View.GONE);
                            }
                        });
                        return true;
                    }
                }
                // Other keys, and the key-down half of Back, return false and fall through to the
                // dialog's default key handling.
                return false;
            }
        });

        // Setup ends unedited; the keyboard opens on the message box only when adding.
        edited = false;
        if (mode == 0)
            Utilities.showKeyboard(activity, messageInput);
    }

    /**
     * Used when both the me and others boxes are unticked at save time; the message is the
     * resource string with the contact name appended and that name in bold. The toggle row is
     * hidden because this message offers no "don't show again" choice, and OK just hides the
     * overlay and returns the keyboard.
     */
    private void showBothUncheckedAlert(Activity activity, String contactName) {
        final FrameLayout reminderToOthersConfirm = (FrameLayout) NoteReminderDialog.this.findViewById(R.id
                .reminder_to_others_confirm_message);
        final RelativeLayout selectOptionLayout = (RelativeLayout) reminderToOthersConfirm.findViewById(R.id
                .select_option_layout);
        // The layout is shared with the other overlays, so its visibility must be set on every
        // call.
        selectOptionLayout.setVisibility(View.GONE);

        TextView alertMessageContent = (TextView) NoteReminderDialog.this.findViewById(R.id.alert_message_content);
        alertMessageContent.setText(boldFirstMatch(ApplicationNekt.getAppContext().getString(R.string
                .set_reminder_other_both_unchecked) + " " + contactName, contactName));

        final RoloButton confirmOkButton = (RoloButton) NoteReminderDialog.this.findViewById(R.id.set_confirm_ok_button);
        reminderToOthersConfirm.setVisibility(View.VISIBLE);

        Utilities.hideKeyboardFromActivity(activity);
        final EditText messageInput = (EditText) findViewById(R.id.message);

        confirmOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reminderToOthersConfirm.setVisibility(View.GONE);
                Utilities.showKeyboard(activity, messageInput);
            }
        });

        reminderToOthersConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Shown after the others box is ticked. For a contact with the reminder feature it shows a
     * message naming the contact twice, both bolded, with a "don't show again" toggle behind its
     * own preference; otherwise it shows a message with the first name bolded and no toggle, and
     * OK there checks permission group 125.
     */
    private void showOtherReminderAlert(Activity activity, boolean isReminderEnabledByOthers, ConversationInfo item, String
            contactName) {
        // The method returns without an overlay only when item is non-null, has a non-zero
        // creation time and a count of exactly 2; e.g. a new item with createdAt 0 always gets the
        // overlay.
        if (!(item == null || item.getCreatedAt() == 0 || item.getCount() == 0 || item.getCount() != 2)) {
            Utilities.log(5, "Update Reminder : This is created by other. So No need to show the notify popup. Because we won't propagate this change to creator.");
            return;
        }
        final FrameLayout reminderToOthersConfirm = (FrameLayout) NoteReminderDialog.this.findViewById(R.id
                .reminder_to_others_confirm_message);
        final RelativeLayout selectOptionLayout = (RelativeLayout) reminderToOthersConfirm.findViewById(R.id
                .select_option_layout);
        final ImageView selectOption = (ImageView) reminderToOthersConfirm.findViewById(R.id.select_option);
        selectOption.setImageResource(R.drawable.dont_show_again_normal);
        // The shared toggle is reset to off on every call, just as in showUncheckedMeAlert.
        selectOption.setTag(0);

        final RoloButton confirmOkButton = (RoloButton) NoteReminderDialog.this.findViewById(R.id.set_confirm_ok_button);

        final TextView alertMessageContent = (TextView) NoteReminderDialog.this.findViewById(R.id.alert_message_content);
        final EditText messageInput = (EditText) findViewById(R.id.message);

        if (isReminderEnabledByOthers) {
            if (AppPreferences.getBoolean2("isReminderAlertShowedForCheckedRoloCtc", false))
                return;

            reminderToOthersConfirm.setVisibility(View.VISIBLE);
            // The string is formatted with contactName twice, which is why every match is bolded
            // here rather than only the first.
            alertMessageContent.setText(highlightAllMatches(ApplicationNekt.getAppContext().getString(R.string
                    .set_reminder_other_sms_content, contactName, contactName), contactName));

            selectOptionLayout.setVisibility(View.VISIBLE);
            Utilities.hideKeyboardFromActivity(activity);
            confirmOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reminderToOthersConfirm.setVisibility(View.GONE);
                    Utilities.showKeyboard(activity, messageInput);
                    if ((int) selectOption.getTag() == 1) {
                        AppPreferences.putBoolean("isReminderAlertShowedForCheckedRoloCtc", true);
                    }
                }
            });

            reminderToOthersConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

        } else {
            reminderToOthersConfirm.setVisibility(View.VISIBLE);
            selectOptionLayout.setVisibility(View.GONE);
            String content = ApplicationNekt.getAppContext().getString(R.string.set_reminder_other_non_rolo_user_message_body,
                    contactName);

            alertMessageContent.setText(boldFirstMatch(content, contactName));
            Utilities.hideKeyboardFromActivity(activity);
            confirmOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reminderToOthersConfirm.setVisibility(View.GONE);
                    Utilities.showKeyboard(activity, messageInput);

                    // OK hides the overlay and returns the keyboard first, then requests the
                    // permission group if it is not yet granted.
                    if (!PermissionManager.getInstance().hasPermissionsFor(125)) {
                        PermissionManager.getInstance().requestPermissions(activity, 125);
                        return;
                    }

                    ((Integer) selectOption.getTag()).intValue();
                }
            });

            reminderToOthersConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        // The toggle listener is attached in both branches, though the toggle row is hidden in the
        // branch for contacts without the feature.
        selectOptionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if ((int) selectOption.getTag() == 0) {
                    selectOption.setTag(1);
                    selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                            .drawable.dont_show_again_selected));
                } else {
                    selectOption.setTag(0);
                    selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                            .drawable.dont_show_again_normal));
                }
            }
        });
    }

    /**
     * Receives ReminderManager results through callback. For request code 88 a non-null result
     * updates itemId so later draft, discard and delete calls target that record; once the user
     * has edited, code-88 results stop here. All other codes, and code-88 results before any edit,
     * pass to parentCallback.
     */
    private void handleResult(Object result, int requestCode) {
        if (requestCode == 88) {
            if (result != null) {
                // A code-88 result must be a list holding a Long id at index 0 and a ContactMeta
                // at index 1; any other shape throws ClassCastException.
                ArrayList<Object> data = (ArrayList<Object>) result;
                long id = (Long) data.get(0);
                ContactMeta contactMeta = (ContactMeta) data.get(1);
                if (contactMeta != null) {
                    if (contactMeta.getRank() == 103) {
                        if (contactMeta.isBlocked()) {
                            contactMeta.isStarred();
                        }
                    }
                }
                itemId = id;
            }
            // Once the user has edited the dialog, the result is not passed on
            if (edited) {
                return;
            }
        }
        if (parentCallback != null) {
            parentCallback.onResult(result, requestCode);
        }
    }

    /**
     * Stores the calendar's time in both time fields and shows it in the time label using
     * DateFormats.formatCompactTime.
     */
    private void showTime(Calendar calendar) {
        reminderTimeMillis = calendar.getTimeInMillis();
        savedTimeMillis = reminderTimeMillis;
        TextView calendarTime = (TextView) findViewById(R.id.time);
        calendarTime.setText(DateFormats.formatCompactTime(calendar.getTimeInMillis()));
    }

    /**
     * Bolds only the first case-sensitive occurrence of strToFind; e.g. bolding "Ann" in "Remind
     * Ann" sets the span over 7 to 10.
     */
    private SpannableStringBuilder boldFirstMatch(String str, String strToFind) {
        SpannableStringBuilder spanBoldString = new SpannableStringBuilder(str);
        StyleSpan b = new StyleSpan(Typeface.BOLD);
        int startPos = str.indexOf(strToFind);
        spanBoldString.setSpan(b, startPos, startPos + strToFind.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spanBoldString;
    }

    /**
     * Called from onCreate, so setContentView in either setup method runs on a created dialog. It
     * registers callback with ReminderManager, takes the item's creation time as itemId, derives
     * mode from it (0 means add, anything else means edit) and starts a draft under that id before
     * picking a layout.
     */
    private void setupDialog() {
        callback = new ResultCallback() {
            @Override
            public void onResult(Object result, int requestCode) {
                handleResult(result, requestCode);
            }
        };

        ReminderManager.getInstance().setCallback(callback);
        itemId = item.getCreatedAt();

        int notesMode = itemId == 0 ? 0 : 1;
        NoteDraftManager.getInstance().startDraft(itemId);
        // A count of 102 selects the notes layout with draft type 102; every other count, 0
        // included, selects the reminders layout with draft type 103.
        if (item.getCount() == 102) {
            NoteDraftManager.getInstance().setDraftType(102);

            // The draft records the contact key and fallbackNumber; either may be null.
            NoteDraftManager.getInstance().setContact(contact.getKey(), fallbackNumber);
            setupNotesDialog(activity, item, notesMode, contact);

        } else {
            NoteDraftManager.getInstance().setDraftType(103);

            NoteDraftManager.getInstance().setContact(contact.getKey(), fallbackNumber);
            setupRemindersDialog(activity, item, notesMode, contact);
        }
    }

    /**
     * Builds the reminders layout. Beyond the notes flow it adds a date and time row backed by
     * reminderTimeMillis, two check boxes whose state is the image view's tag (0 or 1) for "me"
     * and "others", and a ContactMeta built once here that Save completes from the boxes. Edit
     * mode seeds the boxes from the item's isActive and isClosed flags; add mode starts with me
     * ticked and others clear.
     */
    private void setupRemindersDialog(final Activity activity, final ConversationInfo item, final int mode,
                                      final ContactItem contact) {
        setContentView(R.layout.dialog_reminders);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        final RoloButton cancelButton = (RoloButton) findViewById(R.id.cancel_button);
        final RoloButton saveButton = (RoloButton) findViewById(R.id.save_button);

        final EditText messageInput = (EditText) findViewById(R.id.message);
        final ImageView contactImage = (ImageView) findViewById(R.id.contact_image);
        final ImageView dialogMenu = (ImageView) findViewById(R.id.dialog_menu);
        final TextView profileName = (TextView) findViewById(R.id.profile_name);
        final RelativeLayout tileLayout = (RelativeLayout) findViewById(R.id.contact_tile_layout);
        final TextView letterTile = (TextView) findViewById(R.id.contact_letter_tile);
        final FrameLayout confirmAlertLayout = (FrameLayout) findViewById(R.id.confirm_alert_layout);
        final FrameLayout confirmDeleteLayout = (FrameLayout) findViewById(R.id.confirm_notes_rem_delete);
        final TextView confirmMessage = (TextView) findViewById(R.id.confirm_message);
        final RoloButton confirmCancelButton = (RoloButton) findViewById(R.id.confirm_cancel_button);
        final RoloButton confirmSaveButton = (RoloButton) findViewById(R.id.confirm_save_button);
        final RoloButton confirmedGoAhead = (RoloButton) findViewById(R.id.confirmed_go_ahead);
        final RoloButton cancelOperation = (RoloButton) findViewById(R.id.cancel_operation);
        final LinearLayout noteEditLayout = (LinearLayout) findViewById(R.id.note_edit_layout);
        final LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        final TextView menuArchive = (TextView) findViewById(R.id.menu_archive);
        final TextView menuDelete = (TextView) findViewById(R.id.menu_delete);

        // Setting image for labels
        ThemeIconResources resources = ThemeIconResources.getInstance();
        // The icon array for set 20 must have at least two entries: the first is used for the
        // calendar label and the second for the time label.
        int[] iconArray = resources.getIconIds(20);
        ((ImageView) findViewById(R.id.calandericon)).setImageResource(iconArray[0]);
        ((ImageView) findViewById(R.id.timeicon)).setImageResource(iconArray[1]);

        //Header
        View headerLayout = findViewById(R.id.reminders_header_layout);
        Resources.Theme theme = headerLayout.getContext().getTheme();
        headerLayout.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("reminders_dialog_header_color", theme));

        View footerLayout = findViewById(R.id.reminders_footer_layout);
        footerLayout.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("dialog_footer_color", theme));

        //Menu layout
        menuLayout.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("dialog_bg_color", theme));

        this.mode = mode;
        final RelativeLayout setReminderToOthers = (RelativeLayout) findViewById(R.id.set_to_reminder_container);
        final RelativeLayout selectOptionOthersLayout = (RelativeLayout) findViewById(R.id.select_option_others_container);
        final TextView tv_reminderForOthers = (TextView) findViewById(R.id.others_name);
        final ImageView selectOptionOthers = (ImageView) findViewById(R.id.select_option_others);
        boolean others = false;
        boolean me = true;
        // Reads the field set just above, so the same value as the mode argument.
        if (this.mode == 1) {
            others = item.isClosed();
            me = item.isActive();
        }

        if (others) {
            selectOptionOthers.setTag(1);
            selectOptionOthers.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                    .drawable.dont_show_again_selected));
        } else {
            selectOptionOthers.setTag(0);
            selectOptionOthers.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                    .drawable.dont_show_again_normal));
        }

        final RelativeLayout selectOptionMeLayout = (RelativeLayout) findViewById(R.id.select_option_me_container);
        final ImageView selectOptionMe = (ImageView) findViewById(R.id.select_option_me);
        if (me) {
            selectOptionMe.setTag(1);
            selectOptionMe.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable
                    .dont_show_again_selected));
        } else {
            selectOptionMe.setTag(0);
            selectOptionMe.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable
                    .dont_show_again_normal));
        }

        // When SmsBillsHelper finds an SMS body on the item, the others row and the message box
        // are hidden; the item's subtitle still prefills the hidden box and is what Save writes.
        boolean isBillDetected = SmsBillsHelper.hasSmsBody(item);

        if (isBillDetected) {
            setReminderToOthers.setVisibility(View.GONE);
        }

        final FrameLayout reminderToOthersConfirm = (FrameLayout) NoteReminderDialog.this.findViewById(R.id
                .reminder_to_others_confirm_message);

        // Seeds the draft: add mode with the empty text and reminderTimeMillis, which is still 0
        // here because initDateTime runs near the end of setup; edit mode with the item's stored
        // text and time.
        if (mode == 0) {
            dialogMenu.setVisibility(View.GONE);
            NoteDraftManager.getInstance().setDraft(itemId, messageInput.getText().toString(), reminderTimeMillis);
        } else {
            NoteDraftManager.getInstance().setDraft(itemId, item.getSubtitle(), item.getLastSent());
            saveButton.setText(activity.getResources().getString(R.string.update_button));
            confirmMessage.setText(activity.getResources().getString(R.string.confirm_reminder_edit));
        }

        if (!Utilities.isEmpty2(item.getSubtitle())) {
            messageInput.setText(item.getSubtitle());
            messageInput.setSelection(item.getSubtitle().length());
        }

        if (isBillDetected) {
            // The hidden box is also made non-focusable, so it cannot take input.
            messageInput.setFocusable(false);
            messageInput.setClickable(true);
            messageInput.setVisibility(View.GONE);
        }

        final String displayName;
        if (!Utilities.isEmpty2(contact.getTitle())) {
            displayName = contact.getTitle();
        } else {
            displayName = fallbackNumber;
        }

        // A bare number without a contact key loses the others row when Utilities.isPhoneNumber
        // rejects it or it has fewer than 6 characters; e.g. "12345" fails the length test even if
        // it passes the phone check.
        if (contact.getKey() == null && fallbackNumber != null
                && (!Utilities.isPhoneNumber(fallbackNumber) || fallbackNumber.length() < 6)) {
            Utilities.log(5, "============ numberWithNoContact" + fallbackNumber);
            setReminderToOthers.setVisibility(View.GONE);
        }
        profileName.setText(displayName);

        String uri = null;

        if (contact.getKey() != null) {
            uri = Utilities.getPhotoUrl(contact);
            if (uri != null) { //If contact has available image
                letterTile.setVisibility(View.GONE);
                contactImage.setVisibility(View.VISIBLE);

                ImageUtils.loadImageUncached(uri, ApplicationNekt.getAppContext(), contactImage, Utilities
                        .getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                        Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            }
        }

        if (uri == null) {
            contactImage.setVisibility(View.GONE);
            letterTile.setVisibility(View.VISIBLE);
            AvatarHelper.setAvatarInitial(activity, tileLayout, letterTile, displayName, null);
        }

        // Read once at setup; Save, the others alert and the invite promo all use this value even
        // if the contact cache changes while the dialog is open.
        final boolean isReminderEnabledByOthers = ContactCache.getInstance().hasReminderFeature(contact.getKey());

        // Filled through its setters with the contact key, the user's phone, the cached id for the
        // contact and, when present, fallbackNumber; visible and starred are set only at save time
        // from the two boxes.
        final ContactMeta meta = new ContactMeta();
        meta.setLabel(contact.getKey());
        meta.setNickname(Utilities.getUserPhone());
        meta.setNumber(ContactCache.getInstance().getNonRoloUuid(contact.getKey()));

        if (!Utilities.isEmpty2(fallbackNumber)) {
            meta.setOrganization(fallbackNumber);
        }

        meta.setBlocked(ContactCache.getInstance().hasReminderFeature(contact.getKey()));

        // Rejects a time that is not in the future, then copies the boxes into meta, with visible
        // from me and starred from others. Ticking others for a contact without the feature needs
        // permission group 125 first, and both boxes clear shows an alert instead of saving.
        // Otherwise the item's kind is set, the draft cleared and the record updated or added with
        // 103 and the chosen time.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reminderTimeMillis);
                // The check uses <=, so a time equal to now counts as past; it is repeated here
                // because a time picked earlier can slip into the past while the dialog stays
                // open.
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    showTimeInPastAlert();
                    return;
                }
                meta.setVisible((int) selectOptionMe.getTag() == 1);
                meta.setStarred((int) selectOptionOthers.getTag() == 1);

                if (meta.isStarred() && !isReminderEnabledByOthers) {
                    // Returning leaves the dialog open with nothing saved; the user has to tap
                    // Save again after granting.
                    if (!PermissionManager.getInstance().hasPermissionsFor(125)) {
                        PermissionManager.getInstance().requestPermissions(activity, 125);
                        return;
                    }
                }

                if (!meta.isVisible() && !meta.isStarred()) {
                    showBothUncheckedAlert(activity, displayName);
                    return;
                }

                // The kind is set on item before the update or add call below, combining the two
                // flags through ReminderManager.combineFlags.
                item.setKind(ReminderManager.getInstance().combineFlags(meta.isVisible(), meta.isStarred()));

                NoteDraftManager.getInstance().clearDraft(itemId);
                if (itemId != 0) {
                    ReminderManager.getInstance().updateReminderNote(item, messageInput.getText().toString(),
                            reminderTimeMillis);
                } else {
                    // A new record is keyed by the contact key when there is one and by
                    // fallbackNumber otherwise; meta goes along in both cases.
                    if (Utilities.isEmpty2(contact.getKey())) {
                        ReminderManager.getInstance().addReminder(null, messageInput.getText().toString(),
                                103, reminderTimeMillis, fallbackNumber, meta);

                    } else {
                        ReminderManager.getInstance().addReminder(contact.getKey(), messageInput.getText().toString(),
                                103, reminderTimeMillis, meta, new IpMessage[0]);
                    }
                }

                dismiss();
                // Add mode shows the saved toast and sends analytics; edit mode only shows the
                // modified toast.
                if (NoteReminderDialog.this.mode == 0) {
                    Utilities.showToast(activity, ApplicationNekt.getAppContext().getString(R.string.reminder_saved));
                    if (isSelected()) {
                        AnalyticsTracker.getInstance().trackEvent("ezmenu_addreminder");
                    }
                    AnalyticsTracker.getInstance().trackEvent("add_reminder");
                    AnalyticsTracker.getInstance().trackEvent("add_reminder_v2");

                    // After the dialog closes, the invite promo is shown when others was ticked
                    // for a contact without the feature, unless the "promot_dont_show_again"
                    // preference is set.
                    if (meta.isStarred() && !isReminderEnabledByOthers) {
                        boolean proShowAgain = AppPreferences.getBoolean2("promot_dont_show_again", false);
                        if (!proShowAgain) {
                            InvitePromoDialog dialog = new InvitePromoDialog(activity);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(true);
                            dialog.show();
                        }
                    }

                } else if (NoteReminderDialog.this.mode == 1) {
                    Utilities.showToast(activity, ApplicationNekt.getAppContext().getString(R.string.reminder_modified));
                }

                forwardResult(null, -1);
            }
        });

        // Keeps the draft's text and time up to date and marks edited on any change; unlike the
        // notes watcher it does not touch the Save button.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                NoteDraftManager.getInstance().setDraft(itemId, messageInput.getText().toString(), reminderTimeMillis);
                if (!edited) {
                    edited = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
            }
        });

        noteEditLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
            }
        });

        // As in the notes layout, touches on the discard confirmation close the menu and are
        // consumed.
        confirmAlertLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                menuLayout.setVisibility(View.GONE);
                return true;
            }
        });

        // Same rule as for notes: with unsaved edits Cancel only asks, otherwise it drops the
        // draft and closes.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuLayout.setVisibility(View.GONE);
                if (edited) {
                    messageInput.clearFocus();
                    confirmAlertLayout.setVisibility(View.VISIBLE);
                } else {
                    NoteDraftManager.getInstance().clearDraft(itemId);
                    dismiss();
                    forwardResult(null, -1);
                }
            }
        });

        // Discard drops the draft; for a record that exists, add mode cancels it and edit mode
        // calls updateReminderContact with null and the item's stored time.
        confirmCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoteDraftManager.getInstance().clearDraft(itemId);
                if (itemId != 0) {
                    if (mode == 0) {
                        ReminderManager.getInstance().cancelReminder(itemId);
                    } else {
                        ReminderManager.getInstance().updateReminderContact(itemId, null, item.getLastSent());
                    }
                }
                dismiss();
                forwardResult(null, -1);
            }
        });

        confirmSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAlertLayout.setVisibility(View.GONE);
            }
        });

        // Opens the overflow menu and attaches Archive and Delete each time; Archive passes meta's
        // rank and the current reminderTimeMillis, and skips the status update when no record
        // exists.
        dialogMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.VISIBLE);
                menuArchive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NoteDraftManager.getInstance().clearDraft(itemId);
                        if (itemId != 0) {
                            ReminderManager.getInstance().updateReminderStatus(item, meta.getRank(),
                                    reminderTimeMillis);
                        }
                        dismiss();
                        forwardResult(null, -1);
                    }
                });

                menuDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuLayout.setVisibility(View.GONE);
                        // Delete only shows its confirmation once a record exists; otherwise it
                        // just hides the menu.
                        if (itemId != 0) {
                            messageInput.clearFocus();
                            confirmDeleteLayout.setVisibility(View.VISIBLE);
                            confirmedGoAhead.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    NoteDraftManager.getInstance().clearDraft(itemId);
                                    ReminderManager.getInstance().deleteReminder(item);
                                    dismiss();
                                    forwardResult(null, -1);
                                }
                            });

                            cancelOperation.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    confirmDeleteLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            }
        });

        // Same Back rules as the notes layout, with one more step: the reminder-to-others overlay
        // is closed before the dialog itself. The order is confirmation first, then the overlay,
        // then closing.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    menuLayout.setVisibility(View.GONE);
                    if (!(confirmAlertLayout.getVisibility() == View.GONE) || !edited) {

                        if (confirmAlertLayout.getVisibility() == View.VISIBLE) {
                            confirmAlertLayout.setVisibility(View.GONE);
                            return true;
                        }

                        if (reminderToOthersConfirm.getVisibility() == View.VISIBLE) {
                            reminderToOthersConfirm.setVisibility(View.GONE);
                            return true;
                        }

                        NoteDraftManager.getInstance().clearDraft(itemId);
                        if (mode == 0 && itemId != 0) {
                            ReminderManager.getInstance().cancelReminder(itemId);
                        }
                        dismiss();
                        forwardResult(null, -1);
                    } else {
                        messageInput.clearFocus();
                        confirmAlertLayout.setVisibility(View.VISIBLE);
                        // Rebinds Discard exactly as the Discard listener set above does, so the
                        // confirmation behaves the same whether reached by Cancel or by Back.
                        confirmCancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NoteDraftManager.getInstance().clearDraft(itemId);
                                if (itemId != 0) {
                                    if (mode == 0) {
                                        ReminderManager.getInstance().cancelReminder(itemId);
                                    } else {
                                        ReminderManager.getInstance().updateReminderContact(itemId, null,
                                                item.getLastSent());
                                    }
                                }
                                dismiss();
                                forwardResult(null, -1);
                            }
                        });

                        confirmSaveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmAlertLayout.setVisibility(View.GONE);
                            }
                        });
                        return true;
                    }
                }
                return false;
            }
        });

        RelativeLayout datelayout = (RelativeLayout) findViewById(R.id.date_layout);
        RelativeLayout timelayout = (RelativeLayout) findViewById(R.id.time_layout);

        // On Lollipop or later the pickers use DialogTheme; below that themeStyle keeps -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            themeStyle = R.style.DialogTheme;
        }

        // Hides the keyboard, then opens a date picker on the current reminder date; setting a
        // date keeps the time of day and updates the labels, both time fields and the draft.
        datelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && activity.getCurrentFocus() != null) {
                    Utilities.hideKeyboard(activity, messageInput);
                    if (getWindow() != null) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }

                dateChanged = false;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reminderTimeMillis);
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, themeStyle, new DatePickerDialog
                        .OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // dateChanged makes the handler act once per opening of the picker; it is
                        // reset just before the picker is built.
                        if (dateChanged) {
                            return;
                        }

                        dateChanged = true;

                        Calendar myCalendar = Calendar.getInstance();
                        myCalendar.setTimeInMillis(reminderTimeMillis);
                        // Only year, month and day change, so the hour and minute of the current
                        // reminder time are kept; monthOfYear is zero-based, matching
                        // Calendar.MONTH.
                        myCalendar.set(year, monthOfYear, dayOfMonth);
                        // Picking today for a time of day that has already passed would give a
                        // past time, so Utilities.setNightTime adjusts the calendar and the time
                        // label is refreshed.
                        if (myCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            Utilities.setNightTime(myCalendar);
                            showTime(myCalendar);
                        }
                        // showDate runs last and writes both time fields from myCalendar, so the
                        // stored time includes any adjustment made above.
                        showDate(myCalendar);
                        edited = true;
                        NoteDraftManager.getInstance().setDraft(itemId, messageInput.getText().toString(), reminderTimeMillis);

                        if (activity != null) {
                            Utilities.showKeyboard(activity, messageInput);
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activity != null) {
                            Utilities.showKeyboard(activity, messageInput);
                        }
                    }
                });

                // The keyboard returns on the message box on cancel and on dismiss, and dismiss
                // follows a successful set too.
                datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (activity != null) {
                            Utilities.showKeyboard(activity, messageInput);
                        }
                    }
                });

                Calendar cal = Calendar.getInstance();
                // The earliest selectable day is today, unless nothing has been edited and the
                // saved time is already past; then it is that day, so an overdue reminder's own
                // date stays selectable.
                if (!edited && savedTimeMillis < System.currentTimeMillis()) {
                    cal.setTimeInMillis(savedTimeMillis);
                }

                // Each field is set to its minimum, which truncates cal to 00:00:00.000 on its
                // day, so the whole day stays selectable.
                cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
                datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
                datePickerDialog.show();
            }
        });

        // Hides the keyboard, then opens a 12-hour time picker on the current reminder time;
        // setting a future time updates the label, both time fields and the draft.
        timelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && activity.getCurrentFocus() != null) {
                    Utilities.hideKeyboard(activity, messageInput);
                    if (getWindow() != null) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }

                timeChanged = false;
                Calendar myCalendar = Calendar.getInstance();
                myCalendar.setTimeInMillis(reminderTimeMillis);

                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, themeStyle, new TimePickerDialog
                        .OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        if (timeChanged) {
                            return;
                        }

                        timeChanged = true;

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(reminderTimeMillis);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // Unlike the date picker, a past time is refused: the alert is shown,
                        // reminderTimeMillis keeps its old value, and timeChanged stays true until
                        // the picker is opened again.
                        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            showTimeInPastAlert();
                            return;
                        }

                        showTime(calendar);
                        edited = true;
                        NoteDraftManager.getInstance().setDraft(itemId, messageInput.getText().toString(), reminderTimeMillis);

                        if (activity != null) {
                            Utilities.showKeyboard(activity, messageInput);
                        }
                    }
                }, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false);

                timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activity != null) {
                            Utilities.showKeyboard(activity, messageInput);
                        }
                    }
                });

                timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (activity != null) {
                            Utilities.showKeyboard(activity, messageInput);
                        }
                    }
                });

                timePickerDialog.show();
            }
        });

        // Runs after all listeners are attached; a stored time of 0, as on new items, gives the
        // tomorrow-08:00 default from initDateTime.
        initDateTime(item.getLastSent() != 0 ? item.getLastSent() : 0);
        // The flags are cleared after initDateTime so seeding the date and time does not count as
        // a user edit.
        edited = false;
        dateChanged = false;
        timeChanged = false;

        if (mode == 0)
            Utilities.showKeyboard(activity, messageInput);

        // The others label repeats whatever name was shown in the header.
        tv_reminderForOthers.setText(profileName.getText());
        // When Utilities.isPushDataBlocked() is true only a push dialog is shown and neither the
        // box nor edited changes. Otherwise the box flips; ticking shows showOtherReminderAlert,
        // unticking shows nothing.
        selectOptionOthersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.isPushDataBlocked()) {
                    Utilities.showPushDialog(activity);
                    return;
                }

                edited = true;
                if ((int) selectOptionOthers.getTag() == 0) {
                    selectOptionOthers.setTag(1);
                    selectOptionOthers.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                            .drawable.dont_show_again_selected));
                    showOtherReminderAlert(activity, isReminderEnabledByOthers, item, displayName);
                } else {
                    selectOptionOthers.setTag(0);
                    selectOptionOthers.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                            .drawable.dont_show_again_normal));
                }
            }
        });

        // Flips the me box and marks the dialog edited; unticking shows the unchecked-me alert
        // unless its preference has already been set, ticking shows nothing.
        selectOptionMeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edited = true;
                if ((int) selectOptionMe.getTag() == 0) {
                    selectOptionMe.setTag(1);
                    selectOptionMe.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                            .drawable.dont_show_again_selected));
                } else {
                    selectOptionMe.setTag(0);
                    selectOptionMe.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R
                            .drawable.dont_show_again_normal));
                    showUncheckedMeAlert(activity);
                }

            }
        });
    }

    /**
     * Passes a result straight to the caller, without the request-code-88 handling that
     * handleResult applies; a null parentCallback is skipped.
     */
    private void forwardResult(Object result, int requestCode) {
        if (parentCallback != null) {
            parentCallback.onResult(result, requestCode);
        }
    }

    /**
     * Writes both time fields, not just the date, so whichever of showDate and showTime runs last
     * sets the stored time; Utilities.formatTime formats the date label.
     */
    private void showDate(Calendar calendar) {

        savedTimeMillis = calendar.getTimeInMillis();
        reminderTimeMillis = calendar.getTimeInMillis();
        String dateString = Utilities.formatTime(calendar.getTimeInMillis());

        TextView calendarDate = (TextView) findViewById(R.id.calander_date);
        calendarDate.setText(dateString);
    }

    /**
     * Shows the past-time overlay and leaves the dialog open with nothing saved; OK hides the
     * overlay again.
     */
    private void showTimeInPastAlert() {
        FrameLayout alertLayout = (FrameLayout) findViewById(R.id.time_alert_layout);
        RoloButton okButton = (RoloButton) findViewById(R.id.confirm_ok_button);
        alertLayout.setVisibility(View.VISIBLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertLayout.setVisibility(View.GONE);
            }
        });

        // The empty click listener makes the overlay consume taps so they never reach the form
        // behind it.
        alertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Read only at save time in add mode, where true adds an extra analytics event; it has to be
     * set before Save is tapped to have any effect.
     */
    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Builds the content through setupDialog after super.onCreate, then applies ThemeHelper's
     * dialog parameters to the finished dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDialog();
        ThemeHelper.applyDialogParams(this);
    }
}
