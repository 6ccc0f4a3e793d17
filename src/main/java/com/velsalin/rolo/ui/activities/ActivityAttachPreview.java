/*
 * Shows a picked photo or document before it is sent as a message attachment, lets the user add
 * text and either send now or schedule it, and returns the result to the calling activity.
 * onCreate reads the file path and options from the launching intent, compresses large photos on a
 * background task, then builds the preview and toolbar. Sending uploads the file to be sent and
 * shortens the returned link. Every BackgroundTask started here gets the same callback, which
 * passes each result with its numeric tag to onTaskResult. The scheduling panel shares
 * scheduleTime, lastPickedTime and the confirmation flag with the send path, and returnResult
 * packs them into the result intent before deleting the temporary files.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.velsalin.rolo.businesscard.BusinessCardManager;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.dialogs.OptionListener;
import com.velsalin.rolo.ui.support.AttachmentType;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Registers itself as a status listener with BusinessCardManager each time an upload is started.
 */
public class ActivityAttachPreview extends SyncResultActivity implements Listeners.MarkerListener {

    private EditText messageEdit = null;
    private String fallbackTitle;
    private MessageRecord smsLogData;
    private String logPosition = null;
    private String fileUri = null;
    /**
     * Path of the file that is actually uploaded: equal to fileUri when no compression was needed,
     * otherwise a sibling file with a _compressed suffix.
     */
    private String compressedFileUri = null;
    private ImageView previewImage = null;
    private AttachmentType attachType;
    /**
     * Single callback handed to every BackgroundTask started here; it forwards each result with
     * its tag to onTaskResult.
     */
    private ValueCallback uploadCallback;
    private ProgressDialog progressDialog;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private TextView docSizeView;
    /**
     * Chosen send time in epoch milliseconds; 0 means no time has been chosen yet.
     */
    private long scheduleTime = 0;
    private long lastPickedTime = 0;
    private RoloButton sendButton;
    private RoloButton sendLaterButton;
    private boolean scheduleVisible = false;
    private boolean confirmDontShowAgain = false;
    /**
     * Theme passed to both picker dialogs; set to DialogTheme only on Lollipop and later,
     * otherwise it stays -1.
     */
    private int dialogTheme = -1;
    /**
     * Set once the user changes the date, the time or the confirmation option; while it is false,
     * the date picker's minimum may fall back to an earlier picked day.
     */
    private boolean dateTimeChanged = false;
    /**
     * Guards so each picker dialog applies its choice at most once per opening, even if its
     * listener fires twice.
     */
    private boolean dateSetHandled = false;
    private boolean timeSetHandled = false;
    private boolean scheduleSelected = false;
    private MessageRecord savedSmsLog = null;
    private boolean fromSavedState = false;
    /**
     * True when the attachment is scheduled rather than sent now; decides whether schedule extras
     * go into the result.
     */
    private boolean sentForLater = false;
    /**
     * SIM slot for a scheduled send; -1 until a slot is chosen.
     */
    private int selectedSlotIndex = -1;

    /**
     * Wires the schedule panel: the schedule button, the date and time rows that open pickers, and
     * the confirmation option. It runs each time the panel is shown, so the click listeners are
     * replaced rather than stacked.
     */
    private void setupSchedulePicker(final View scheduleView) {
        scheduleVisible = true;
        final RoloButton scheduleButton = (RoloButton) scheduleView.findViewById(R.id.schdeule_button);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a time still in the future goes on to validation; otherwise the time alert
                // overlay is shown and nothing is sent.
                if (scheduleTime > System.currentTimeMillis()) {
                    sentForLater = true;
                    validateSchedule();
                } else {
                    showTimeAlert(scheduleView);
                }
            }
        });
        final RelativeLayout dateLayout = (RelativeLayout) scheduleView.findViewById(R.id.date_layout);
        final RelativeLayout timeLayout = (RelativeLayout) scheduleView.findViewById(R.id.time_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogTheme = R.style.DialogTheme;
        }
        // Redisplays a time chosen earlier, for example one passed in through the
        // attach_schedule_time extra.
        if (fromSavedState || scheduleTime != 0) {
            Calendar calToShow = Calendar.getInstance();
            calToShow.setTimeInMillis(scheduleTime);
            updateDateDisplay(calToShow, scheduleView);
            updateScheduleTime(calToShow, scheduleView);
        }
        dateLayout.setOnClickListener(new View.OnClickListener() {// you have to set min date to current date.
            public void onClick(View view) {
                dateSetHandled = false;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(scheduleTime);
                DatePickerDialog datePicker = new DatePickerDialog(ActivityAttachPreview.this, dialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        if (dateSetHandled) return;
                        dateSetHandled = true;
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(scheduleTime);
                        // Keeps the hour and minute of the current schedule time and replaces only
                        // the day.
                        c.set(year, monthOfYear, dayOfMonth);
                        // If the new day puts the time in the past, the calendar is passed through
                        // Utilities.setNightTime and the time label is refreshed before the date
                        // label.
                        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
                            Utilities.setNightTime(c);
                            updateScheduleTime(c, scheduleView);
                        }
                        updateDateDisplay(c, scheduleView);
                        dateTimeChanged = true;
                        // The schedule button is enabled only once a time has been picked and the
                        // schedule time is non-zero.
                        if (lastPickedTime != 0 && scheduleTime != 0) {
                            scheduleButton.setEnabled(true);
                            scheduleButton.setAlpha(1.0f);
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // The minimum selectable date is today, or an earlier day picked before if nothing
                // has changed since; for example, a lastPickedTime of yesterday 15:30 gives a
                // minimum of yesterday 00:00:00.000.
                Calendar calendar2 = Calendar.getInstance();
                if (!dateTimeChanged && lastPickedTime != 0 && lastPickedTime < System.currentTimeMillis()) {
                    calendar2.setTimeInMillis(lastPickedTime);
                }
                // Truncates to the first millisecond of that day so the whole day stays
                // selectable.
                calendar2.set(Calendar.HOUR_OF_DAY, calendar2.getMinimum(Calendar.HOUR_OF_DAY));
                calendar2.set(Calendar.MINUTE, calendar2.getMinimum(Calendar.MINUTE));
                calendar2.set(Calendar.SECOND, calendar2.getMinimum(Calendar.SECOND));
                calendar2.set(Calendar.MILLISECOND, calendar2.getMinimum(Calendar.MILLISECOND));
                datePicker.getDatePicker().setMinDate(calendar2.getTimeInMillis());
                datePicker.show();
            }
        });
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeSetHandled = false;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(scheduleTime);
                TimePickerDialog timePicker = new TimePickerDialog(ActivityAttachPreview.this, dialogTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        if (timeSetHandled) return;
                        timeSetHandled = true;
                        Calendar c = Calendar.getInstance();
                        // Unlike the date picker, a past time is rejected outright: the alert is
                        // shown and the schedule time is left unchanged.
                        c.setTimeInMillis(scheduleTime);
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
                            showTimeAlert(scheduleView);
                            return;
                        }
                        updateDateDisplay(c, scheduleView);
                        updateScheduleTime(c, scheduleView);
                        dateTimeChanged = true;
                        if (lastPickedTime != 0 && scheduleTime != 0) {
                            scheduleButton.setEnabled(true);
                            scheduleButton.setAlpha(1.0f);
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePicker.show();
            }
        });
        setupDontShowAgain(scheduleView);
    }

    /**
     * Stores the calendar's instant as both the schedule time and the last picked time and
     * refreshes the time label; updateDateDisplay writes the same two fields, so whichever runs
     * last wins.
     */
    private void updateScheduleTime(Calendar cal, View scheduleView) {
        scheduleTime = cal.getTimeInMillis();
        lastPickedTime = scheduleTime;
        ((TextView) scheduleView.findViewById(R.id.time)).setText(DateFormats.formatCompactTime(cal.getTimeInMillis()));
    }

    /**
     * Switches between the message editor and the schedule panel, and showing the panel rebuilds
     * its listeners. isDiscarded clears the typed message.
     */
    private void showScheduleView(boolean showScheduleView, boolean isDiscarded) {
        final LinearLayout scheduleView = (LinearLayout) findViewById(R.id.schedule_root_view1);
        final LinearLayout smsLayout = (LinearLayout) findViewById(R.id.sms_layout);
        if (showScheduleView) {
            smsLayout.setVisibility(View.GONE);
            scheduleView.setVisibility(View.VISIBLE);
            setupCloseSchedule();
            setupSchedulePicker(scheduleView);
        } else {
            smsLayout.setVisibility(View.VISIBLE);
            scheduleView.setVisibility(View.GONE);
        }
        if (isDiscarded) {
            messageEdit.setText("");
        }
    }

    /**
     * Records the first given slot, if any, and starts the upload; when it is called with no
     * arguments, the previous slot value, -1 by default, is kept.
     */
    private void sendWithSlot(int... selectedSim) {
        if (selectedSim != null && selectedSim.length > 0) {
            selectedSlotIndex = selectedSim[0];
        }
        startUpload();
    }

    /**
     * The ImageView tag, 0 or 1, mirrors confirmDontShowAgain, so each tap flips both the flag and
     * the icon.
     */
    private void setupDontShowAgain(View view) {
        RelativeLayout optionLayout = (RelativeLayout) view.findViewById(R.id.select_option_layout);
        final ImageView selectOption = (ImageView) view.findViewById(R.id.select_option);
        if (fromSavedState && savedSmsLog != null) {
            confirmDontShowAgain = savedSmsLog.isFlagged();
        }
        if (confirmDontShowAgain) {
            selectOption.setTag(1);
            selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));
        } else {
            selectOption.setTag(0);
            selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
        }
        optionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling counts as a change, which stops the date picker from reusing an older
                // minimum date.
                dateTimeChanged = true;
                if (((Integer) selectOption.getTag()) == 0) {
                    selectOption.setTag(1);
                    selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));
                    confirmDontShowAgain = true;
                } else {
                    confirmDontShowAgain = false;
                    selectOption.setTag(0);
                    selectOption.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
                }
            }
        });
    }

    /**
     * Final step after a successful shortening: hands the link and any typed text back to the
     * caller, plus time, confirmation flag and SIM slot for scheduled sends. progressDialog must
     * already exist, which startUpload ensures before any upload runs.
     */
    private void returnResult(String url) {
        Utilities.log(Log.WARN, "Attachement public url :" + url);
        Intent retIntent = new Intent();
        String text = messageEdit.getText().toString();
        // A message that Utilities.isEmpty2 treats as empty adds no body extra.
        if (!Utilities.isEmpty2(text)) {
            retIntent.putExtra("sms_composer_view_message_body", text);
        }
        retIntent.putExtra("attachment_image", url);
        retIntent.putExtra("attach_sent_for_later", sentForLater);
        if (sentForLater) {
            retIntent.putExtra("attach_schedule_time", scheduleTime);
            retIntent.putExtra("attach_is_confirm", confirmDontShowAgain);
            retIntent.putExtra("attach_selected_slot_index", selectedSlotIndex);
        }
        setResult(Activity.RESULT_OK, retIntent);
        progressDialog.dismiss();
        deleteTempFiles();
        finish();
    }

    private void updateDateDisplay(Calendar cal, View view) {
        lastPickedTime = cal.getTimeInMillis();
        scheduleTime = cal.getTimeInMillis();
        String str = Utilities.formatTime(cal.getTimeInMillis());
        ((TextView) view.findViewById(R.id.calander_date)).setText(str);
    }

    /**
     * Shows a full-screen alert overlay for a past time. The empty click listener on the overlay
     * takes the taps, so views underneath cannot be used until OK hides it.
     */
    private void showTimeAlert(View view) {
        final FrameLayout timeAlert = (FrameLayout) findViewById(R.id.time_alert_layout);
        final RoloButton timeAlertOkButton = (RoloButton) timeAlert.findViewById(R.id.confirm_ok_button);
        timeAlert.setVisibility(View.VISIBLE);
        timeAlertOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeAlert.setVisibility(View.GONE);
            }
        });
        timeAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });
    }

    /**
     * Starts the link shortening on the thread pool; tag 198 sends its result to the shortening
     * case of onTaskResult.
     */
    private void shortenUrl(String longUrl) {
        BackgroundTask backgroundTask = new BackgroundTask(this, uploadCallback, longUrl, 198);
        backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Used by both back paths to decide whether to ask before leaving.
     */
    private boolean hasUnsavedChanges() {
        return !Utilities.isEmpty2(messageEdit.getText().toString()) || fileUri != null;
    }

    /**
     * In this dialog onCancel discards the attachment, while onAccept leaves the user on the
     * screen.
     */
    private void confirmDiscard() {
        MessageDialog dlg = new MessageDialog(this, 11, getString(R.string.dialogue_edit_message_body_discard_head), getString(R.string.dialogue_edit_message_body_discard_message), new DialogCallback() {
            @Override
            public void onAccept() {
                // do nothing
            }

            @Override
            public void onCancel() {
                cancelAttach();
            }
        });
        dlg.show();
    }

    /**
     * Marks the result as a discard with is_discard, removes the temporary files and closes.
     */
    private void cancelAttach() {
        Intent retIntent = new Intent();
        retIntent.putExtra("is_discard", true);
        setResult(Activity.RESULT_CANCELED, retIntent);
        deleteTempFiles();
        finish();
    }

    /**
     * Removes both the original and the compressed path; when no compression happened they are the
     * same file.
     */
    private void deleteTempFiles() {
        Utilities.deleteFileIfExists(fileUri);
        Utilities.deleteFileIfExists(compressedFileUri);
    }

    /**
     * Returns a readable size of the file to upload, which is shown under the toolbar.
     * compressedFileUri must be set, since new File(null) throws.
     */
    private String getAttachmentUrl() {
        return FileManager.getInstance().getReadableFileSize(Uri.fromFile(new File(compressedFileUri)));
    }

    /**
     * Camera shots get a fixed label. Documents and TAKE_PICTURE use the file name and fall back
     * to a generic label when no name is found. Any other type yields an empty title.
     */
    private String getAttachmentTypeLabel() {
        if (attachType == AttachmentType.CAMERA) return getString(R.string.menu_send_photo);
        if (attachType == AttachmentType.DOCUMENT || attachType == AttachmentType.TAKE_PICTURE) {
            String name = null;
            if (fileUri != null) {
                name = FileManager.getInstance().getFileName(Uri.fromFile(new File(fileUri)), false);
            }
            return name == null ? getString(R.string.menu_document) : name;
        }
        return "";
    }

    private void startUpload() {
        // Without network access nothing is uploaded and no listener is added.
        if (!Utilities.checkFeatureAccess(ApplicationNekt.getAppContext(), this, R.string.network_error, R.string.connection_error_title)) {
            return;
        }
        BusinessCardManager.getInstance().addStatusListener(this);
        // The upload runs on the serial executor with tag 200; the upload case of onTaskResult
        // then chains into shortening.
        if (compressedFileUri != null) {
            Utilities.hideKeyboardFromActivity(this);
            showUploadProgress();
            BackgroundTask backgroundTask = new BackgroundTask(ApplicationNekt.getAppContext(), uploadCallback, compressedFileUri, 200);
            backgroundTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        }
    }

    private void setupSendButtons() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending now clears any earlier schedule choice, so returnResult leaves out the
                // schedule extras.
                sentForLater = false;
                startUpload();
            }
        });
        sendLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLater();
            }
        });
    }

    /**
     * Reuses one dialog across uploads: a determinate bar from 0 to 100, with the count text
     * hidden by the null number format.
     */
    private void showUploadProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(ApplicationNekt.getAppContext().getString(R.string.card_status_uploading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setMax(100);
        progressDialog.show();
    }

    /**
     * Derives the output path by inserting _compressed before the extension, so /x/photo.jpg
     * becomes /x/photo_compressed.jpg, and compresses on the thread pool with tag 134. fileUri
     * must contain a dot, otherwise lastIndexOf returns -1 and substring throws.
     */
    private void compressImage() {
        String ext = fileUri.substring(fileUri.lastIndexOf("."));
        compressedFileUri = fileUri.substring(0, fileUri.lastIndexOf(".")) + "_compressed" + ext;
        ArrayList<Object> compressImageParams = new ArrayList<>();
        String params[] = new String[2];
        params[0] = fileUri;
        params[1] = compressedFileUri;
        compressImageParams.add(params);
        compressImageParams.add(false);
        BackgroundTask compressImageTask = new BackgroundTask(this, uploadCallback, compressImageParams, 134);
        compressImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Fills the preview image, then the toolbar; both read compressedFileUri, so it must be set
     * before this call.
     */
    private void setupViews() {
        onRefresh();
        setupToolbar();
    }

    /**
     * Checks, in order, for a chosen time, a recipient record and a valid phone number before
     * choosing a SIM; each later check shows a message on failure and stops.
     */
    private void validateSchedule() {
        messageEdit.getText().toString();
        if (scheduleTime == 0) {
            Utilities.log(Log.WARN, "Schedule time should be define..");
            Toast.makeText(this, ApplicationNekt.getAppContext().getString(R.string.select_date_time_to_schedule), Toast.LENGTH_SHORT);
            return;
        }
        if (smsLogData == null) {
            Toast.makeText(this, ApplicationNekt.getAppContext().getString(R.string.select_participant_to_schedule), Toast.LENGTH_SHORT).show();
            return;
        }
        // Passes only when the normalized address is non-null and non-empty; a missing or empty
        // address gets the no-valid-number message.
        if (smsLogData.getNormalizedAddress() != null && (smsLogData.getNormalizedAddress() == null || smsLogData.getNormalizedAddress().length() != 0)) {
            if (!Utilities.isPhoneNumber(smsLogData.getNormalizedAddress())) {
                Toast.makeText(this, ApplicationNekt.getAppContext().getString(R.string.invalid_no_cannot_send_sms), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            Toast.makeText(this, ApplicationNekt.getAppContext().getString(R.string.recipient_do_not_have_valid_phone_no), Toast.LENGTH_SHORT).show();
            return;
        }
        chooseSimAndSend();
    }

    /**
     * Asks for a SIM only when confirmation was not chosen, the device is Lollipop or later and
     * two SIMs are ready. A stored preference of 3, which is also the default when nothing is
     * stored, opens the choice dialog; any other value is used directly.
     */
    private void chooseSimAndSend() {
        if (!confirmDontShowAgain && DualSimUtil.getInstance().isLollipopOrLater() &&
                DualSimUtil.getInstance().isDualSimReady(ActivityAttachPreview.this)) {
            int selectedSim = AppPreferences.getInt3("selected_sim_for_sms", 3);
            if (selectedSim == 3) {
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showConfirmDialog(ActivityAttachPreview.this, 102, new OptionListener() {
                    @Override
                    public void onSelected(int selectedValue) {
                        sendWithSlot(selectedValue);
                    }

                    @Override
                    public void onReload() {

                    }
                });
            } else {
                sendWithSlot(selectedSim);
            }
        } else {
            // In the single-SIM or skipped case the current slot value is kept.
            sendWithSlot();
        }
    }

    /**
     * Closing the panel returns to the editor without clearing the message or sentForLater.
     */
    private void setupCloseSchedule(){
        findViewById(R.id.close_schedule_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScheduleView(false, false);
            }
        });
    }

    /**
     * Only opens the schedule panel; the upload starts later from its schedule button.
     */
    private void sendLater() {
        sentForLater = true;
        Utilities.hideKeyboardFromActivity(this);
        showScheduleView(true , false);
    }

    /**
     * Refreshes the toolbar texts and does nothing until setupToolbar has found the views. The
     * subtitle is the record's title, else its normalized address, else the group title; the size
     * line is set only in those two cases.
     */
    public void onReload() {
        if (toolbarTitle == null || toolbarSubtitle == null) return;
        toolbarTitle.setText(getAttachmentTypeLabel());
        if (smsLogData != null) {
            String logTitle = smsLogData.getTitle();
            if (logTitle == null) logTitle = smsLogData.getNormalizedAddress();
            toolbarSubtitle.setText(logTitle);
            docSizeView.setText(getAttachmentUrl());
            return;
        }
        if (fallbackTitle != null) {
            toolbarSubtitle.setText(fallbackTitle);
            docSizeView.setText(getAttachmentUrl());
        }
    }

    /**
     * Takes either a single recipient record or a group title; without either extra the title
     * falls back to the multiple-recipients string. attachType becomes null when the activityID
     * extra is absent.
     */
    public void readIntentExtras(Bundle state) {
        MessageRecord log = getIntent().getParcelableExtra("sms_log_data");
        if (log != null) {
            smsLogData = log;
        } else {
            fallbackTitle = getIntent().getStringExtra("SmsGroupRecipientsTitle");
            if (fallbackTitle == null) {
                fallbackTitle = getString(R.string.multiple_recipients);
            }
        }
        String msgBody = getIntent().getStringExtra("sms_composer_view_message_body");
        if (msgBody != null) {
            messageEdit.setText(msgBody);
        }
        logPosition = getIntent().getStringExtra("sms_log_data_postion");
        attachType = (AttachmentType) getIntent().getSerializableExtra("activityID");
    }

    /**
     * Dispatches background results by tag: 134 is compression, 200 is upload and 198 is
     * shortening. Sending runs 200, then 198, then returnResult.
     */
    public void onTaskResult(Object result, int tag) {
        switch (tag) {
            case 134:
                // Unboxing requires the compression task to return a non-null Boolean.
                Boolean isCompressed = (Boolean) result;
                // On failure setupViews is never called, so neither the preview nor the toolbar is
                // set up.
                if (isCompressed) {
                    setupViews();
                } else {
                    Utilities.log(Log.WARN, "Copying image from gallery to app path is failed.");
                }
                break;
            case 198: {
                String shortUrl = (String) result;
                if (shortUrl != null) {
                    Utilities.log(Log.WARN, "Short url....... " + shortUrl);
                    // This literal string is the failure marker; the attachment is then discarded
                    // with a message rather than retried.
                    if ("Short url generation failed".equals(shortUrl)) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Utilities.showMessage(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.send_faield_try_different_attachment));
                        cancelAttach();
                        return;
                    }
                    returnResult(shortUrl);
                } else {
                    showUploadError();
                }
                break;
            }
            case 200: {
                String bitlyuploadId = (String) result;
                // A null result means the upload failed: the progress dialog is closed and an
                // error is shown.
                if (bitlyuploadId == null) {
                    showUploadError();
                    return;
                }
                shortenUrl(bitlyuploadId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The toolbar's back arrow follows the same rule as the back key: it asks first when there are
     * unsaved changes.
     */
    public void setupToolbar() {
        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);
        actionBar.setNavigationIcon(R.drawable.actionbar_back);
        actionBar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (hasUnsavedChanges()) {
                    confirmDiscard();
                } else {
                    finish();
                }
            }
        });
        toolbarTitle = (TextView) actionBar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = (TextView) actionBar.findViewById(R.id.toolbar_subtitle);
        ThemeHelper.applyTextColorAttr(toolbarTitle, android.R.attr.textColorPrimary);
        ThemeHelper.applyTextColorAttr(toolbarSubtitle, android.R.attr.textColorSecondary);
        docSizeView = (TextView) findViewById(R.id.doc_size);
        // onReload needs the title and subtitle views found above.
        onReload();
        // Long names are cut in the middle, so both the start and the extension stay visible.
        toolbarTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        toolbarTitle.setSelected(true);
    }

    /**
     * Photo types show the compressed file if it exists; every other type, including null, shows
     * the document placeholder.
     */
    public void onRefresh() {
        previewImage = (ImageView) findViewById(R.id.image_to_preview);
        if (attachType == AttachmentType.CAMERA || attachType == AttachmentType.TAKE_PICTURE) {
            if (compressedFileUri != null) {
                File file = new File(compressedFileUri);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    previewImage.setImageURI(uri);
                } else {
                    Utilities.log(Log.WARN, "File not exists ....... ");
                }
            }
        } else {
            // Document
            Utilities.log(Log.WARN, "Attachement type Document......");
            previewImage.setImageDrawable(ContextCompat.getDrawable(ApplicationNekt.getAppContext(), R.drawable.attach_doc_template));
        }
    }

    /**
     * The failure message is shown only when Utilities.checkFeatureAccess passes.
     */
    public void showUploadError() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (Utilities.checkFeatureAccess(ApplicationNekt.getAppContext(), this, R.string.network_error, R.string.connection_error_title)) {
            Utilities.showMessage(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.attach_upload_fail_msg_body));
        }
    }

    @Override
    public void onBackPressed() {
        if (hasUnsavedChanges()) {
            confirmDiscard();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Intent extras are read first, and a saved state then overrides the paths, type and
     * sentForLater and skips compression. New photos above 256000 bytes are compressed: 300000
     * bytes starts compressImage, while 100000 bytes is used as is. Documents are never
     * compressed.
     */
    @Override
    protected void onCreate(Bundle small) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(small);
        setContentView(R.layout.activity_attach_image_preview);
        messageEdit = (EditText) findViewById(R.id.edit_sms);
        sendButton = (RoloButton) findViewById(R.id.send_button);
        sendLaterButton = (RoloButton) findViewById(R.id.send_later_button);
        // Default type, overwritten by readIntentExtras.
        attachType = AttachmentType.CAMERA;
        readIntentExtras(small);
        Utilities.log(Log.WARN, "type = " + attachType);
        fileUri = getIntent().getStringExtra("attachment_image");
        confirmDontShowAgain = getIntent().getBooleanExtra("attach_is_confirm" , false);
        // A non-zero value means an earlier schedule is being edited; setupSchedulePicker then
        // redisplays it.
        scheduleTime = lastPickedTime =  getIntent().getLongExtra("attach_schedule_time" , 0);
        // The first two icon ids go to the calendar and time icons, in that order.
        int[] schedIcons = ThemeIconResources.getInstance().getIconIds(20);
        ((ImageView)findViewById(R.id.calandericon)).setImageResource(schedIcons[0]);
        ((ImageView)findViewById(R.id.timeicon)).setImageResource(schedIcons[1]);
        int[] closeIcons = ThemeIconResources.getInstance().getIconIds(19);
        ((ImageView)findViewById(R.id.close_schedule)).setImageResource(closeIcons[0]);
        setupSendButtons();
        // Created before any BackgroundTask starts, since compression can begin below.
        uploadCallback = new ValueCallback() {
            @Override
            public void onResult(Object result, int tag) {
                ActivityAttachPreview.this.onTaskResult(result, tag);
            }
        };
        if (small != null) {
            fileUri = small.getString("FILEURI");
            compressedFileUri = small.getString("FILEURICMP");
            attachType = (AttachmentType) small.getSerializable("ATTACH_TYPE");
            sentForLater = small.getBoolean("UPLOAD_FOR");
            setupViews();
        } else {
            if (attachType == AttachmentType.CAMERA || attachType == AttachmentType.TAKE_PICTURE) {
                long fileSize = FileManager.getInstance().getFileSize(Uri.fromFile(new File(fileUri)));
                if (fileSize > 256000L) {
                    compressImage();
                } else {
                    compressedFileUri = fileUri;
                    setupViews();
                }
            } else if (attachType == AttachmentType.DOCUMENT) {
                compressedFileUri = fileUri;
                setupViews();
            }
        }
    }

    /**
     * Keeps the paths, the type and the scheduling choice, so a recreated activity rebuilds the
     * preview without compressing again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (fileUri != null) {
            outState.putString("FILEURI", fileUri);
        }
        if (compressedFileUri != null) {
            outState.putString("FILEURICMP", compressedFileUri);
        }
        outState.putSerializable("ATTACH_TYPE", attachType);
        outState.putSerializable("UPLOAD_FOR", sentForLater);
        super.onSaveInstanceState(outState);
    }

}
