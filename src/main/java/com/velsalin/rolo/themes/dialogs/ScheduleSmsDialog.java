/*
 * Builds a dialog for writing a text message to one contact number and then either sending it at
 * once or scheduling it for later. setupViews, run from onCreate, fills the header from the
 * contact and wires every button: save sends now, through IP messaging when the contact supports
 * it and otherwise by SMS with a SIM choice, while cancel stores the text and swaps in the
 * schedule view. showScheduleView's date and time pickers write scheduleTime and lastScheduleTime,
 * and its schedule button runs scheduleIfValid, then sendWithSim, then scheduleSms, which packs
 * the fields into a record for ScheduledSmsManager. The shared flags messageEdited and
 * scheduleViewShown decide what the back button and back key do.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ScheduledSmsManager;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityMessageSettings;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.dialogs.OptionListener;
import com.velsalin.rolo.ui.support.DoneListener;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.Calendar;

public class ScheduleSmsDialog extends  SafeActivityDialog {
    /**
     * Host activity, used for pickers, keyboard handling, toasts and the SIM prompt.
     */
    private Activity activity;
    private ContactItem contact;
    /**
     * Captured only when the send-later button is pressed, so scheduling always uses the text as
     * it was at the last switch to the schedule view.
     */
    private String messageText;
    private String phoneNumber;
    private DoneListener sendCallback;
    /**
     * Set by typing, by picker choices and by the option toggle, and reset to false at the end of
     * setupViews; while false, back dismisses with no confirmation.
     */
    private boolean messageEdited = false;
    /**
     * dateSelected and timeSelected are cleared each time a picker opens and set by its first
     * callback, so each picker applies its result only once.
     */
    private boolean dateSelected = false;
    private boolean timeSelected = false;
    /**
     * Chosen send moment in epoch milliseconds; 0 means nothing chosen yet, in which case
     * initSchedule falls back to the default evening or next-morning time.
     */
    private long scheduleTime;
    private int simSlot = -1;
    /**
     * Stays -1 below API 21 and is then passed to the picker dialogs as their theme argument.
     */
    private int pickerTheme = -1;
    /**
     * Written together with scheduleTime by both label updaters; the schedule button needs it
     * non-zero, and the date picker uses it for its minimum date.
     */
    private long lastScheduleTime = 0;
    /**
     * True while the schedule view replaces the message body; back then returns to the body
     * instead of closing.
     */
    private boolean scheduleViewShown = false;
    /**
     * Toggled by the option row; it is stored as the record's pinned flag and, when true, skips
     * the SIM selection in sendWithSim.
     */
    private boolean dontShowAgain = false;


    /**
     * Only stores its arguments; no views exist yet, because the layout is built in onCreate.
     */
    public ScheduleSmsDialog(Activity context, ContactItem contactItem, String destination, DoneListener doneListener) {
        super(context);
        this.activity = context;
        this.contact = contactItem;
        this.phoneNumber = destination;
        this.sendCallback = doneListener;
    }

    /**
     * Inflates the layout, themes the header and footer, shows the contact, and attaches every
     * listener for the message-body state.
     */
    private void setupViews() {

        setContentView(R.layout.dialog_sms);
        // The dialog ignores outside taps and is not cancelable, so the back key reaches the key
        // listener registered below.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.back_button);
        RoloButton cancelButton = (RoloButton) findViewById(R.id.cancel_button);
        RoloButton saveButton = (RoloButton) findViewById(R.id.save_button);
        final EditText messageInput = (EditText) findViewById(R.id.message);
        final ContactImageView contactImage = (ContactImageView) findViewById(R.id.contact_container);
        final ImageView dialogMenu = (ImageView) findViewById(R.id.dialog_menu);
        TextView profileName = (TextView) findViewById(R.id.profile_name);
        TextView numberTv = (TextView) findViewById(R.id.phone_number);
        final FrameLayout confirmAlertLayout = (FrameLayout) findViewById(R.id.confirm_alert_layout);
        TextView confirmAlertMessage = (TextView) findViewById(R.id.confirm_message);
        RoloButton confirmAlertNo = (RoloButton) findViewById(R.id.confirm_cancel_button);
        RoloButton confirmAlertYes = (RoloButton) findViewById(R.id.confirm_save_button);
        final LinearLayout noteEditLayout = (LinearLayout) findViewById(R.id.note_edit_layout);
        final LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        TextView menuArchive = (TextView) findViewById(R.id.menu_archive);
        TextView menuDelete = (TextView) findViewById(R.id.menu_delete);
        // The returned array is read by index: entry 0 is the calendar icon and entry 1 the clock
        // icon.
        int[] iconIds = ThemeIconResources.getInstance().getIconIds(20);

        ImageView calendarIcon = (ImageView)findViewById(R.id.calandericon);
        ImageView timeIcon = (ImageView)findViewById(R.id.timeicon);
        calendarIcon.setImageResource(iconIds[0]);
        timeIcon.setImageResource(iconIds[1]);

        View headerlayout = (View)findViewById(R.id.sms_header_layout);
        // Colors are resolved by name against the theme of the header view's context, so they
        // follow whichever theme the activity uses.
        Resources.Theme activityTheme = headerlayout.getContext().getTheme();
        int resolveColor = ThemeColorResolver.getInstance().resolveColor("sms_dialog_header_color", activityTheme);
        headerlayout.setBackgroundColor(resolveColor);

        View footerlayout = (View)findViewById(R.id.sms_footer_layout);
        int footerResolveColor = ThemeColorResolver.getInstance().resolveColor("dialog_footer_color", activityTheme);
        footerlayout.setBackgroundColor(footerResolveColor);

        menuLayout.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("dialog_bg_color", activityTheme));


        // The tip appears only if the feature is enabled, the preference has not yet been set and
        // the contact is reachable; tapping setup opens the message settings and hides the tip.
        if (IpMsgManager.enabled && !AppPreferences.getBoolean2("ip_msg_settings_shown", false)) {
            if (IpMsgManager.getInstance().isReachableContact(contact)) {
                final View ipMsgTipsLayout = findViewById(R.id.ip_msg_tips_layout);
                ipMsgTipsLayout.setVisibility(View.VISIBLE);
                final View setupButton = findViewById(R.id.setup_button);
                setupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), ActivityMessageSettings.class);
                        v.getContext().startActivity(intent);
                        ipMsgTipsLayout.setVisibility(View.GONE);
                    }
                });
            }
        }


        contactImage.badgeView.setVisibility(View.GONE);
    
        // Empty title or number become null; with no title, the number moves into the name slot
        // and its own row is hidden, so it is not shown twice.
        String title = null;
        if(!Utilities.isEmpty2(contact.getTitle())) title = contact.getTitle();
        profileName.setText(title);
        String number = null;
        if(!Utilities.isEmpty2(phoneNumber)) number = phoneNumber;
        numberTv.setText(number);
        if (title == null) {
            numberTv.setVisibility(View.GONE);
            profileName.setText(number);
        }

        // A photo loads only when the contact has a key and a photo URL; otherwise uri stays null
        // and the initials avatar is built from the title, which may itself be null.
        String uri=null;
        if(contact.getKey()!=null) {
            uri= Utilities.getPhotoUrl(contact);

            if (uri != null) {
                contactImage.avatarLayout.setVisibility(View.GONE);
                contactImage.avatarImage.setVisibility(View.VISIBLE);
                ImageUtils.loadImageUncached(uri,
                        ApplicationNekt.getAppContext(),
                        contactImage.avatarImage,
                        Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_sizev2),
                        Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_sizev2));

            }
        }

        if(uri==null){
            contactImage.avatarImage.setVisibility(View.GONE);
            contactImage.avatarLayout.setVisibility(View.VISIBLE);
            AvatarHelper.setAvatarV2(activity,contactImage.avatarLayout,contactImage.avatarInitial,title,null);
        }

        // Send-now path. Empty text only raises a toast. The IP path needs a connection when IP
        // messaging is the secondary option, and it closes the dialog only after enqueueing with a
        // cached UUID. The SMS path dismisses and calls sendCallback only on success; on failure
        // the dialog stays open.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("sms_sendnow_ezmenu");
                if(Utilities.isEmpty2(messageInput.getText().toString())){
                    Toast.makeText(ApplicationNekt.getAppContext(),ApplicationNekt.getAppContext().getString(R.string.empty_message_body_error_msg),Toast.LENGTH_SHORT).show();
                    return;
                }
                if (IpMsgManager.getInstance().canSendIpMsg(contact)) {
                    if (IpMsgManager.getInstance().isSecondaryOption() &&
                            !Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
                        Utilities.showToast(activity, activity.getString(R.string.ip_msg_no_connectivity));
                        return;
                    }
                    String uuid = ContactCache.getInstance().getNonRoloUuid(contact.getKey());
                    if (uuid != null) {
                        IpMsgManager.getInstance().enqueueIpMsg(uuid, messageInput.getText().toString(), phoneNumber);
                        dismiss();
                    } else {
                        Utilities.log(Log.WARN, "###### IP Msg invalid UUID in SendMsgDialog: " + contact.getKey());
                        Utilities.showToast(activity, ApplicationNekt.getAppContext().getString(R.string.invalid_uuid_could_not_send_ip_msg));
                    }
                } else {
                    Utilities.sendSmsWithSimChoice(activity, phoneNumber, messageInput.getText().toString(), new FileOperationListener() {
                        @Override
                        public void onSuccess() {
                            AnalyticsTracker.getInstance().trackEvent("send_sms_from_ezmenu");
                            dismiss();
                            if (sendCallback != null) {
                                sendCallback.onDone();
                            }
                        }
                        @Override
                        public void onFailure() {

                        }
                    }, null, null);
                }
            }
        });

        // Marks the message as edited once it has any text; clearing the text afterwards does not
        // reset the flag.
        messageInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!Utilities.isEmpty2(messageInput.getText().toString())){
                    if (!messageEdited) {
                        messageEdited = true;
                    }
                }
            }
        });

        // Tapping the text field or the note area closes the overflow menu.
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

        // Returning true consumes every touch on the confirm overlay, so views beneath it get no
        // input while it is shown.
        confirmAlertLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                menuLayout.setVisibility(View.GONE);
                return true;
            }
        });
        

        // With edits, back leaves the schedule view if it is open, and otherwise asks for
        // confirmation; with no edits it closes the dialog.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                if (messageEdited) {
                    if(scheduleViewShown){
                        showMessageBody();
                    } else {
                        messageInput.clearFocus();
                        confirmAlertLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    dismiss();
                }
            }
        });
        // The confirm overlay's "no" button closes the dialog and drops the text, while "yes" only
        // hides the overlay so editing can go on.
        confirmAlertNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        confirmAlertYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAlertLayout.setVisibility(View.GONE);
            }
        });

        // Acts only on ACTION_UP of the back key, so one press is handled once. Order matters: the
        // schedule view is checked first, then the overlay; an open overlay closes the dialog, and
        // a hidden one with edits opens it.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        menuLayout.setVisibility(View.GONE);
                        if (scheduleViewShown) {
                            showMessageBody();
                            return true;
                        }
                        if (confirmAlertLayout.getVisibility() == View.GONE) {
                            if (messageEdited) {
                                messageInput.clearFocus();
                                confirmAlertLayout.setVisibility(View.VISIBLE);
                                // Attaches listeners that do the same as the ones set above: "no"
                                // closes the dialog and "yes" hides the overlay.
                                confirmAlertNo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });
                                confirmAlertYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmAlertLayout.setVisibility(View.GONE);
                                    }
                                });
                                return true;
                            }
                        } else if (confirmAlertLayout.getVisibility() == View.VISIBLE) {
                            dismiss();
                            return true;
                        }
                        // Reached when the overlay is hidden and nothing was edited: the dialog
                        // closes, and false is returned.
                        dismiss();
                    }
                }
                return false;
            }
        });
        
        // Send-later path. The text is stored before the empty check, and an empty message stops
        // here with a toast.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("sms_sendlater_ezmenu");
                AnalyticsTracker.getInstance().trackEvent("sms_scheduled");
                messageText = messageInput.getText().toString();
                if(Utilities.isEmpty2(messageInput.getText().toString())){
                    Toast.makeText(ApplicationNekt.getAppContext(),ApplicationNekt.getAppContext().getString(R.string.empty_message_body_error_msg),Toast.LENGTH_SHORT).show();
                    return;
                }


                // Runs only when the activity has a focused view: the keyboard is hidden through
                // the input manager and the helper, and the window is set to always-hidden so it
                // stays down over the schedule view.
                if(activity != null && activity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    Utilities.hideKeyboard(activity,messageInput);
                    if(getWindow() != null) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
                showScheduleView();
            }
        });

        // All listeners are attached by now; the flags are cleared so a fresh dialog counts as
        // unedited and back closes it at once.
        messageEdited = false;
        dateSelected = false;
        timeSelected = false;

        Utilities.showKeyboard(activity,messageInput);
    }

    /**
     * A non-zero date restores an earlier choice; 0 picks the default. At 21:00 it gives 22:00
     * today; at 23:00 it gives 08:00 tomorrow. The non-zero case covers a return visit to the
     * schedule view. Both label updaters write scheduleTime and lastScheduleTime.
     */
    private void initSchedule(long date) {
        Calendar currentTime = Calendar.getInstance();
        if (date != 0) {
            currentTime.setTimeInMillis(date);
        } else {
            // Default to 22:00 today, or 08:00 tomorrow once that has passed
            long defaultTime = getDefaultTime();
            // In the next-day branch only hour and minute are set, so seconds and milliseconds
            // come from the current clock.
            if (System.currentTimeMillis() > defaultTime) {
                currentTime.add(Calendar.DAY_OF_MONTH, 1);
                currentTime.set(Calendar.HOUR_OF_DAY, 8);
                currentTime.set(Calendar.MINUTE, 0);
            } else {
                currentTime.setTimeInMillis(defaultTime);
            }
        }

        updateDateLabel(currentTime);

        updateTimeLabel(currentTime);
    }
    /**
     * Sets both time fields to the calendar's moment, then shows it in the compact time format.
     */
    private void updateTimeLabel(Calendar currentTime) {
        scheduleTime = currentTime.getTimeInMillis();
        lastScheduleTime = scheduleTime;
        TextView time = (TextView) findViewById(R.id.time);
        time.setText(DateFormats.formatCompactTime(currentTime.getTimeInMillis()));
    }
    /**
     * The optional argument is a SIM slot; with no argument, the record's unread count is left
     * unset. Returns true only when the manager returns a non-zero id, and shows a toast in that
     * case.
     */
    private boolean scheduleSms(int... params) {
        ContactRecord2 record = new ContactRecord2();
        // The record's fields carry the schedule: nickname holds the text, email the contact key,
        // number the phone, last-modified the send time, pinned the option flag and unread count
        // the SIM slot.
        record.setNickname(messageText);
        if (contact != null && contact.getKey() != null) {
            record.setEmail(contact.getKey());
        }
        if (phoneNumber != null) {
            record.setNumber(phoneNumber);
        }
        if (scheduleTime != 0) {
            record.setLastModified(scheduleTime);
        }
        record.setPinned(dontShowAgain);
        if (params != null && params.length > 0) {
            record.setUnreadCount(params[0]);
        }
        long id = ScheduledSmsManager.getInstance().scheduleSms(record);
        if (id != 0) {
            Utilities.log(Log.WARN, "Sms scheduled successfully " + id);
            Toast.makeText(ApplicationNekt.getAppContext(),ApplicationNekt.getAppContext().getString(R.string.sms_scheduled_successfully),Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
    
    /**
     * Undoes showScheduleView: the body comes back, the schedule view hides and the keyboard
     * reopens on the message field.
     */
    private void showMessageBody() {
        scheduleViewShown = false;
        EditText messageInput = (EditText) findViewById(R.id.message);
        FrameLayout messageBodyContentView = (FrameLayout) findViewById(R.id.message_body_content);
        FrameLayout scheduleViewRoot = (FrameLayout) findViewById(R.id.schedule_root_view);
        messageBodyContentView.setVisibility(View.VISIBLE);
        scheduleViewRoot.setVisibility(View.GONE);
        Utilities.showKeyboard(activity, messageInput);
    }
    
    /**
     * Sets both time fields the same way as updateTimeLabel and shows the date through
     * Utilities.formatTime.
     */
    private void updateDateLabel(Calendar currentTime) {
        lastScheduleTime = currentTime.getTimeInMillis();
        scheduleTime = currentTime.getTimeInMillis();
        String formatDate = Utilities.formatTime(currentTime.getTimeInMillis());
        TextView date = (TextView) findViewById(R.id.calander_date);
        date.setText(formatDate);
    }
    /**
     * Today at 22:00, with seconds and milliseconds taken from the current clock.
     */
    private long getDefaultTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 22);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Every call registers the listeners again and passes the current scheduleTime to
     * initSchedule, so a second visit shows the time chosen earlier instead of the default.
     */
    private void showScheduleView() {
        scheduleViewShown = true;
        FrameLayout messageBodyContentView = (FrameLayout) findViewById(R.id.message_body_content);
        FrameLayout scheduleViewRoot = (FrameLayout) findViewById(R.id.schedule_root_view);
        messageBodyContentView.setVisibility(View.GONE);
        scheduleViewRoot.setVisibility(View.VISIBLE);
        final RoloButton scheduleButton = (RoloButton) findViewById(R.id.schdeule_button);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Schedules and closes only for a chosen time still in the future; if 22:00 was
                // chosen and the button is pressed at 22:01, the time alert shows and the dialog
                // stays open. dismiss runs right after scheduleIfValid, so any SIM prompt opens
                // after this dialog has closed.
                if (lastScheduleTime != 0 && scheduleTime != 0 && scheduleTime > System.currentTimeMillis()) {
                    scheduleIfValid();
                    dismiss();
                } else {
                    showTimeAlert();
                }
            }
        });
        final RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.date_layout);
        final RelativeLayout timeLayout = (RelativeLayout) findViewById(R.id.time_layout);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            pickerTheme = R.style.DialogTheme;
        }
        initSchedule(scheduleTime);

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateSelected = false;
                Calendar currentTime = Calendar.getInstance();
                currentTime.setTimeInMillis(scheduleTime);

                // The picker starts on the date of scheduleTime.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(activity, pickerTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The guard lets only the first callback for this picker apply its result.
                        if (dateSelected) {
                            return;
                        }
                        dateSelected = true;

                        Calendar holder = Calendar.getInstance();
                        holder.setTimeInMillis(scheduleTime);
                        // Only year, month and day are replaced, so the hour and minute chosen
                        // earlier are kept.
                        holder.set(year, monthOfYear, dayOfMonth);
                        // If the new date puts the moment in the past, Utilities.setNightTime
                        // adjusts the hour on holder and the time label is refreshed before the
                        // date label.
                        if (holder.getTimeInMillis() <= System.currentTimeMillis()){
                            Utilities.setNightTime(holder);
                            updateTimeLabel(holder);
                        }


                        updateDateLabel(holder);

                        messageEdited = true;
                    }
                }, currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH));

                // The earliest selectable day is normally today. When nothing is edited and
                // lastScheduleTime is already past, it is that earlier day instead. Setting each
                // field to its minimum moves it to midnight.
                Calendar today = Calendar.getInstance();
                if(!messageEdited && lastScheduleTime < System.currentTimeMillis()){
                    today.setTimeInMillis(lastScheduleTime);
                }
                today.set(Calendar.HOUR_OF_DAY, today.getMinimum(Calendar.HOUR_OF_DAY));
                today.set(Calendar.MINUTE, today.getMinimum(Calendar.MINUTE));
                today.set(Calendar.SECOND, today.getMinimum(Calendar.SECOND));
                today.set(Calendar.MILLISECOND, today.getMinimum(Calendar.MILLISECOND));
                datePickerDialog.getDatePicker().setMinDate(today.getTimeInMillis());
                datePickerDialog.show();
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeSelected = false;
                Calendar currentTime = Calendar.getInstance();
                currentTime.setTimeInMillis(scheduleTime);

                // Opened at the hour and minute of scheduleTime in 12-hour mode; the date and the
                // seconds are kept from scheduleTime.
                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, pickerTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if (timeSelected) {
                            return;
                        }
                        timeSelected = true;

                        Calendar holder = Calendar.getInstance();
                        holder.setTimeInMillis(scheduleTime);

                        holder.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        holder.set(Calendar.MINUTE, minute);
                        // A past time only shows the alert and leaves the earlier values as they
                        // were; a future time updates both labels and enables the schedule button
                        // at full opacity.
                        if (holder.getTimeInMillis() <= System.currentTimeMillis()) {
                            showTimeAlert();
                        } else {
                            updateDateLabel(holder);
                            updateTimeLabel(holder);
                            messageEdited = true;
                            if (lastScheduleTime != 0 && scheduleTime != 0) {
                                scheduleButton.setEnabled(true);
                                scheduleButton.setAlpha(1.0f);
                            }
                        }
                    }
                }, currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE), false);
                timePickerDialog.show();
            }

        });

        // The image's tag holds the toggle state, 0 for off and 1 for on, and is set to 0 each
        // time the schedule view opens; any toggle counts as an edit.
        final RelativeLayout selectOptionLayout = (RelativeLayout) findViewById(R.id.select_option_layout);
        final ImageView selectOption = (ImageView) findViewById(R.id.select_option);
        selectOption.setTag(0);
        selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
        selectOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageEdited = true;
                if ((int) selectOption.getTag() == 0) {
                    selectOption.setTag(1);
                    selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));
                    dontShowAgain = true;
                } else {
                    dontShowAgain = false;
                    selectOption.setTag(0);
                    selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
                }
            }
        });
    }

    /**
     * Shows the past-time overlay; its OK button hides it again.
     */
    private void showTimeAlert() {
        final FrameLayout timeAlertLayout = (FrameLayout) findViewById(R.id.time_alert_layout);
        RoloButton confirmAlertOk = (RoloButton) findViewById(R.id.confirm_ok_button);

        timeAlertLayout.setVisibility(View.VISIBLE);
        confirmAlertOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeAlertLayout.setVisibility(View.GONE);
            }
        });

        // Swallows clicks so they do not reach the views underneath
        timeAlertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * The SIM is asked about only when the option is off, the device is Lollipop or later and dual
     * SIM is ready. A stored preference of 3, also the default when nothing is saved, opens the
     * prompt, whose result is used as the slot; any other stored value is used directly. In every
     * other case no slot is passed.
     */
    private void sendWithSim() {
        if (!dontShowAgain &&
                DualSimUtil.getInstance().isLollipopOrLater() &&
                DualSimUtil.getInstance().isDualSimReady(activity)) {
            int simSlot = AppPreferences.getInt3("selected_sim_for_sms", 3);
            if (simSlot == 3) {
                new DialogHelper().showConfirmDialog(activity, 102, new OptionListener() {
                    @Override
                    public void onSelected(int result) {
                        scheduleSms(result);
                    }

                    @Override
                    public void onReload() {

                    }
                });
            } else {
                scheduleSms(simSlot);
            }
        } else {
            scheduleSms();
        }
    }

    /**
     * Null or empty text is only logged and nothing is scheduled; the send-later button already
     * blocks empty text before the schedule view opens.
     */
    private void scheduleIfValid() {
        if (messageText != null && messageText.length() > 0) {
            sendWithSim();
        } else {
            Utilities.log(Log.WARN, "Message should not be empty...");
        }
    }

    /**
     * The views are built when the dialog is created, and the theme helper's dialog parameters are
     * applied after the content view is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        ThemeHelper.applyDialogParams(this);
    }

}
