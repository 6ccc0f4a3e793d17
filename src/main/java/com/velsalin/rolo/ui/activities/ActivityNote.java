/*
 * Shows a dialog-styled editor for one note tied to a contact key or a phone number, and lets the
 * user attach one image taken with the camera or picked from the gallery and then cropped. The
 * note, contact and phone number come from intent extras, and setupNote then initViews bind the
 * views and wire every button. An image goes from camera (request 30) or gallery (request 31, then
 * copy task 106) through startCrop and the crop result, then to task 821, whose callback builds
 * the attachment, shows its thumbnail and either links it to the stored note (task 822) or creates
 * the note. The methods share the note, the attachment, imageUri and the editMode and
 * hasUnsavedChanges flags. Saving, archiving, deleting and drafts all go through the
 * ReminderManager and NoteDraftManager singletons, keyed by the note's createdAt value.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactMeta;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.model.MessageHeader;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.reminder.NoteDraftManager;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.support.IndexListener;
import com.velsalin.rolo.ui.support.ResultListener;
import com.velsalin.rolo.ui.views.NotesAttachmentThumbnail;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;

public class ActivityNote extends AppCompatActivity {
    private EditText messageEditText;
    private TextView profileNameView;
    private View attachmentHintLayout;
    private FrameLayout confirmAlertLayout;
    private LinearLayout menuLayout;
    private View menuAttachmentLayout;
    private LinearLayout attachmentMenuLayout;
    private TextView confirmTitleView;
    private TextView confirmContentView;
    private RoloButton confirmCancelButton;
    private RoloButton confirmSaveButton;
    private RoloButton saveButton;
    /**
     * Only read when a save of a new note is tracked, where it adds one extra analytics event.
     */
    private boolean fromEzMenu = false;
    /**
     * Set by setSaveEnabled(true) and reset at the end of initViews; cancel and back show the
     * discard dialog while it is true.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * Stays -1 until initViews copies editMode into it; the save handler only tracks analytics
     * when it is 0.
     */
    private int noteMode = -1;
    /**
     * Fixed in setupNote from whether createdAt was 0 when the screen opened. It is not updated
     * when createdAt is assigned later, so editMode 0 with a non-zero createdAt means the note was
     * stored during this session.
     */
    private int editMode;
    /**
     * Used as the display name and as the reminder target when the contact has no key.
     */
    private String phoneNumber = null;
    private ConversationInfo note;
    private ContactItem contactCache;
    /**
     * The single attachment currently shown; its msgId holds a file path that
     * deleteAttachmentFiles removes.
     */
    private IpMessage attachment;
    private NotesAttachmentThumbnail attachmentThumbnail;
    private TextView cameraMenuItem;
    private TextView galleryMenuItem;
    /**
     * File URI used for the camera output, for the gallery copy and as both crop input and output;
     * onSaveInstanceState keeps it across recreation.
     */
    private Uri imageUri;
    /**
     * Passed to the thumbnail when it binds and kept across recreation; set once an attachment has
     * been created in this session.
     */
    private boolean justAttached = false;

    /**
     * Receives results from BackgroundTask, keyed by the task id each caller passes in. The
     * result's type depends on that id: a Boolean for 106, a MessageHeader for 821 and a list of
     * attachments for 824.
     */
    private ValueCallback taskCallback = new ValueCallback() {
        @Override
        public void onResult(Object result, int taskId) {
            switch (taskId) {
                case 106:
                    // Unboxing needs a non-null Boolean from task 106.
                    boolean success = (Boolean) result;
                    if (success) {
                        // imageUri now points at the copy in app storage, so the crop works on
                        // that copy.
                        startCrop();
                    } else {
                        Utilities.log(Log.WARN, "Note: Copying image from gallery to app path is failed.");
                    }
                    break;
                case 821: {
                    MessageHeader infoMessage = (MessageHeader) result;
                    // Only a non-null header marked read produces an attachment; otherwise all
                    // state stays as it was.
                    if (infoMessage != null && infoMessage.isRead()) {
                        IpMessage ipMessage = new IpMessage();
                        // fetchAttachmentInfo put the target path in sender and the file name in
                        // recipient, so msgId ends up holding the stored file path and uuid the
                        // file name.
                        ipMessage.setMsgId(infoMessage.getSender());
                        ipMessage.setUuid(infoMessage.getRecipient());
                        ipMessage.setTimestamp(infoMessage.getTimestamp());
                        ipMessage.setStatus(10);
                        attachment = ipMessage;

                        ArrayList<IpMessage> attachList = new ArrayList<>();
                        attachList.add(attachment);

                        // Stores a one-element JSON list in the note's avatar field, so the
                        // in-memory note carries the attachment when openAttachmentDetail receives
                        // it.
                        note.setAvatar(ReminderManager.getInstance().attachmentsToJson(attachList));
                        justAttached = true;

                        showAttachmentThumbnail();
                        setSaveEnabled(true);

                        // A stored note gets the attachment linked through task 822, with the note
                        // id as ack time. A note not yet stored is created together with the
                        // attachment, and this class assigns its id in onEventCallback type 88.
                        if (note.getCreatedAt() != 0L) {
                            ipMessage.setAckTime(note.getCreatedAt());
                            BackgroundTask task = new BackgroundTask(ActivityNote.this, taskCallback, ipMessage, 822);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Utilities.log(Log.WARN, "Need to add note with attachment...");
                            saveNoteWithAttachments(ipMessage);
                        }
                    }
                    break;
                }
                // Posted by refreshAttachment. The notification id is the low 32 bits of
                // createdAt, so 4294967297L becomes 1.
                case 825:
                    ReminderManager.getInstance().scheduleBackgroundWork();
                    NotificationBuilder.getInstance().cancelNotification((int) note.getCreatedAt());
                    break;
                // Posted by loadAttachment; only the first entry is shown. A null or empty list
                // leaves any current attachment and thumbnail in place.
                case 824:
                    ArrayList<IpMessage> attachmentsList = (ArrayList<IpMessage>) result;
                    if (attachmentsList != null && attachmentsList.size() > 0) {
                        attachment = attachmentsList.get(0);
                        showAttachmentThumbnail();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void setupNote() {
        // Routes ReminderManager events into onEventCallback, which is where this screen learns
        // the id of a newly stored note.
        ReminderManager.getInstance().setCallback(new ResultCallback() {
            @Override
            public void onResult(Object result, int eventType) {
                onEventCallback(result, eventType);
            }
        });

        editMode = 1;
        // A createdAt of 0 marks a note that has not been stored yet, so the screen opens in
        // new-note mode.
        if (note.getCreatedAt() == 0L)
            editMode = 0;

        // The draft is keyed by createdAt, so every new note uses key 0 until it gets an id.
        NoteDraftManager.getInstance().startDraft(note.getCreatedAt());

        // Views and listeners are only bound for notes with this count. contactCache must be
        // non-null here because its key is read on the next line.
        if (note.getCount() == 102) {
            NoteDraftManager.getInstance().setDraftType(102);
            NoteDraftManager.getInstance().setContact(contactCache.getKey(), phoneNumber);
            initViews();
        }
    }

    /**
     * The object argument is not used. resultCode goes into the "call_back_to_origin" extra, while
     * the activity result itself is always RESULT_OK.
     */
    private void finishWithResult(Object o, int resultCode) {
        Intent result = new Intent();
        result.putExtra("call_back_to_origin", resultCode);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Uses a MessageHeader only to carry three strings to task 821: title is the crop output path,
     * sender the documents target path and recipient the file name.
     */
    private void fetchAttachmentInfo(String sourcePath, String targetPath, String fileName) {
        MessageHeader infoMessage = new MessageHeader();
        infoMessage.setTitle(sourcePath);
        infoMessage.setSender(targetPath);
        infoMessage.setRecipient(fileName);

        BackgroundTask task = new BackgroundTask(ActivityNote.this, taskCallback, infoMessage, 821);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Enabling also marks the note as changed. Disabling does not clear that mark, so typing and
     * then erasing the text still makes cancel ask for confirmation.
     */
    private void setSaveEnabled(boolean enable) {
        if (enable) {
            saveButton.setEnabled(true);
            saveButton.setAlpha(1.0f);
            if (!hasUnsavedChanges)
                hasUnsavedChanges = true;
        } else {
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.38f);
        }
    }

    /**
     * Called with no attachments from the save button and with one from task 821. Without a
     * contact key the phone number is the target; with a key the other addReminder overload is
     * used, and it takes no phone number.
     */
    private void saveNoteWithAttachments(IpMessage... attachments) {
        if (Utilities.isEmpty(contactCache.getKey())) {
            ReminderManager.getInstance().addReminder(null, messageEditText.getText().toString(), 102, 0L, phoneNumber, null, attachments);
        } else {
            ReminderManager.getInstance().addReminder(contactCache.getKey(), messageEditText.getText().toString(), 102, 0L, null, attachments);
        }
    }

    /**
     * Any file larger than megabytesToBytes(20) is refused: the size dialog is shown and the file
     * is deleted, so the crop never starts.
     */
    private boolean isFileTooLarge(String path) {
        long fileSize = FileManager.getInstance().getFileSize(path);
        long maxSizeInBytes = FileManager.getInstance().megabytesToBytes(20L);
        if (fileSize > maxSizeInBytes) {
            Utilities.log(Log.WARN, "Large file can't be attached: " + fileSize + "|" + maxSizeInBytes);
            showSizeWarning();
            Utilities.deleteFileIfExists(path);
            return true;
        }
        return false;
    }

    /**
     * Must run after note, contactCache, phoneNumber and editMode are set, since it reads all of
     * them to fill the views and wire the listeners.
     */
    private void initViews() {
        RoloButton cancelButton = findViewById(R.id.cancel_button);
        saveButton = findViewById(R.id.save_button);
        messageEditText = findViewById(R.id.message);

        ImageView contactAvatarImage = findViewById(R.id.contact_image);
        profileNameView = findViewById(R.id.profile_name);
        RelativeLayout profileAvatar = findViewById(R.id.contact_tile_layout);
        TextView contactAvatarText = findViewById(R.id.contact_letter_tile);
        confirmAlertLayout = findViewById(R.id.confirm_alert_layout);
        FrameLayout cancelDialog = findViewById(R.id.confirm_notes_rem_delete);
        confirmTitleView = findViewById(R.id.confirm_message_title);
        confirmContentView = findViewById(R.id.confirm_message_content);
        confirmCancelButton = findViewById(R.id.confirm_cancel_button);
        confirmSaveButton = findViewById(R.id.confirm_save_button);
        RoloButton goAheadButton = findViewById(R.id.confirmed_go_ahead);
        RoloButton cancelCancelButton = findViewById(R.id.cancel_operation);
        View menuOptions = findViewById(R.id.menu_options_layout);
        menuAttachmentLayout = findViewById(R.id.menu_attachment_layout);
        attachmentHintLayout = findViewById(R.id.attachment_hint_layout);
        attachmentThumbnail = findViewById(R.id.attachment_thumbnail_view);

        // Gives the attachment hint a rounded background in the theme's tips colour.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ThemeColorResolver.getInstance().resolveColor("call_log_tips_bg_color", getTheme()));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.notes_attachment_tips_corner_radius));
        attachmentHintLayout.setBackground(drawable);

        LinearLayout noteView = findViewById(R.id.note_edit_layout);
        menuLayout = findViewById(R.id.menu_layout);
        attachmentMenuLayout = findViewById(R.id.menu_attachment);
        TextView deleteOption = findViewById(R.id.menu_delete);
        TextView archiveOption = findViewById(R.id.menu_archive);

        cameraMenuItem = findViewById(R.id.menu_camera);
        galleryMenuItem = findViewById(R.id.menu_gallery);

        // The icon array needs at least two entries: index 0 is the camera icon and index 1 the
        // gallery icon.
        int[] icons = ThemeIconResources.getInstance().getIconIds(53);
        cameraMenuItem.setCompoundDrawablesWithIntrinsicBounds(icons[0], 0, 0, 0);
        galleryMenuItem.setCompoundDrawablesWithIntrinsicBounds(icons[1], 0, 0, 0);

        View header = findViewById(R.id.notes_header_layout);
        Resources.Theme theme = header.getContext().getTheme();
        header.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("notes_dialog_header_color", theme));
        View footer = findViewById(R.id.notes_footer_layout);
        footer.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("dialog_footer_color", theme));

        menuLayout.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("dialog_bg_color", theme));
        attachmentMenuLayout.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("dialog_bg_color", theme));

        TextView hintText = findViewById(R.id.max_size_hint_text);
        // The 20 shown here matches the limit in isFileTooLarge and showSizeWarning; the three
        // must change together.
        hintText.setText(getString(R.string.notes_attachment_max_size_hint, 20L));

        noteMode = editMode;
        // An existing note can be saved right away and its discard text says edit. A new note
        // keeps save disabled until text is typed, and hides the menu because there is nothing to
        // archive or delete yet.
        if (editMode == 1) {
            saveButton.setEnabled(true);
            saveButton.setAlpha(1f);
            confirmContentView.setText(getString(R.string.confirm_notes_edit));
        } else {
            saveButton.setEnabled(false);
            menuOptions.setVisibility(View.GONE);
        }

        // The subtitle holds the note text; the cursor is placed after its last character.
        if (!Utilities.isEmpty(note.getSubtitle())) {
            messageEditText.setText(note.getSubtitle());
            messageEditText.setSelection(note.getSubtitle().length());
        }

        // Falls back to the phone number when the contact has no title.
        String name = phoneNumber;
        if (!Utilities.isEmpty(contactCache.getTitle()))
            name = contactCache.getTitle();
        profileNameView.setText(name);

        // photoUrl stays null when there is no contact key or no photo, and that selects the
        // letter tile below.
        String photoUrl = null;
        if (contactCache.getKey() != null) {
            photoUrl = Utilities.getPhotoUrl(contactCache);
            if (photoUrl != null) {
                contactAvatarText.setVisibility(View.GONE);
                contactAvatarImage.setVisibility(View.VISIBLE);
                ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(), contactAvatarImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            }
        }

        if (photoUrl == null) {
            contactAvatarImage.setVisibility(View.GONE);
            contactAvatarText.setVisibility(View.VISIBLE);
            AvatarHelper.setAvatarInitial(this, profileAvatar, contactAvatarText, name, null);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the draft first. A stored note is updated, while a new one is created
                // without attachments. If an attachment was already added to a new note,
                // onEventCallback may have set createdAt, and then the update branch runs.
                NoteDraftManager.getInstance().clearDraft(note.getCreatedAt());

                if (note.getCreatedAt() != 0L) {
                    ReminderManager.getInstance().updateReminderNote(note, messageEditText.getText().toString(), 0L);
                } else {
                    saveNoteWithAttachments();
                }

                Utilities.log(Log.WARN, "====================== " + note.getCreatedAt() + "   " + noteMode);

                Utilities.showToast(ActivityNote.this, ApplicationNekt.getAppContext().getString(R.string.note_saved));
                finishWithResult(null, Activity.RESULT_OK);

                // Only counts saves of notes that were new when the screen opened.
                if (noteMode == 0) {
                    if (fromEzMenu)
                        AnalyticsTracker.getInstance().trackEvent("ezmenu_addnote");
                    AnalyticsTracker.getInstance().trackEvent("add_note_v2");
                }

                ReminderManager.getInstance().scheduleBackgroundWork();
            }
        });

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change writes the whole text into the draft, and empty text disables
                // save.
                NoteDraftManager.getInstance().setDraftText(note.getCreatedAt(), messageEditText.getText().toString());
                setSaveEnabled(!Utilities.isEmpty(messageEditText.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field or the note body closes both popup menus.
                menuLayout.setVisibility(View.GONE);
                attachmentMenuLayout.setVisibility(View.GONE);
            }
        });

        noteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                attachmentMenuLayout.setVisibility(View.GONE);
            }
        });

        // Returning true consumes every touch on the overlay, so nothing beneath it reacts while
        // it is visible.
        confirmAlertLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                menuLayout.setVisibility(View.GONE);
                attachmentMenuLayout.setVisibility(View.GONE);
                return true;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                attachmentMenuLayout.setVisibility(View.GONE);

                // With changes pending the discard dialog appears; without them the draft is
                // cleared and the screen closes.
                if (hasUnsavedChanges) {
                    messageEditText.clearFocus();
                    showConfirmDiscard();
                } else {
                    NoteDraftManager.getInstance().clearDraft(note.getCreatedAt());
                    finishWithResult(null, Activity.RESULT_OK);
                }
            }
        });

        confirmCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The discard action of the dialog, which is only visible in the discard variant.
                // A note stored during this session (editMode 0 with an id) has its reminder
                // cancelled and its files deleted. A note that was already stored before opening
                // instead gets updateReminderContact with a null contact.
                NoteDraftManager.getInstance().clearDraft(note.getCreatedAt());

                if (note.getCreatedAt() != 0L) {
                    if (editMode == 0) {
                        ReminderManager.getInstance().cancelReminder(note.getCreatedAt());
                        deleteAttachmentFiles();
                    } else {
                        ReminderManager.getInstance().updateReminderContact(note.getCreatedAt(), null, 0L);
                    }
                }

                finishWithResult(null, Activity.RESULT_OK);
            }
        });

        // Serves as both "keep" and "got it" depending on which dialog was shown; either way it
        // only hides the overlay.
        confirmSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAlertLayout.setVisibility(View.GONE);
            }
        });

        menuOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.VISIBLE);

                // The archive and delete listeners are bound again each time the menu opens; each
                // new one replaces the last.
                archiveOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NoteDraftManager.getInstance().clearDraft(note.getCreatedAt());

                        // Archiving only persists something for a stored note; an unstored one
                        // just closes.
                        if (note.getCreatedAt() != 0L) {
                            ReminderManager.getInstance().updateReminderStatus(note, 102, 0L);
                        }
                        finishWithResult(null, Activity.RESULT_OK);
                    }
                });

                deleteOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuLayout.setVisibility(View.GONE);

                        // Delete asks for confirmation only for a stored note; for an unstored one
                        // it just closes the menu.
                        if (note.getCreatedAt() != 0L) {
                            messageEditText.clearFocus();
                            cancelDialog.setVisibility(View.VISIBLE);

                            goAheadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NoteDraftManager.getInstance().clearDraft(note.getCreatedAt());
                                    ReminderManager.getInstance().deleteReminder(note);
                                    finishWithResult(null, Activity.RESULT_OK);
                                }
                            });

                            cancelCancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelDialog.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            }
        });

        menuAttachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentHintLayout.setVisibility(View.GONE);
                // The first tap dismisses the hint for good. If permission is not granted yet, the
                // menu opens later from onRequestPermissionsResult with code 124.
                AppPreferences.putBoolean("notes_attachment_hint_shown", true);

                boolean permitted = PermissionManager.getInstance().requestPermissions(ActivityNote.this, 124);
                if (!permitted) {
                    return;
                }
                showAttachmentMenu();
            }
        });

        // Reset after setText has filled an existing note's text, because the text watcher already
        // called setSaveEnabled(true). Without this reset, opening a note would count as an
        // unsaved change.
        hasUnsavedChanges = false;

        if (editMode == 0)
            Utilities.showKeyboard(this, messageEditText);

        // The hint stays until the attachment button has been tapped once.
        if (!AppPreferences.getBoolean("notes_attachment_hint_shown", false)) {
            attachmentHintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Type 88 carries a list of [id, contact]. The id becomes createdAt, which moves later saves,
     * discards and attachment loads onto the stored-note branches.
     */
    private void onEventCallback(Object result, int type) {
        switch (type) {
            case 88:
                if (result != null) {
                    ArrayList<Object> list = (ArrayList<Object>) result;
                    long id = (long) list.get(0);
                    ContactMeta contact = (ContactMeta) list.get(1);
                    if (contact != null && contact.getRank() == 103 && contact.isBlocked()) {
                        contact.isStarred();
                    }
                    note.setCreatedAt(id);
                }
                if (hasUnsavedChanges)
                    return;
                break;
        }
    }

    private void showAttachmentMenu() {
        attachmentMenuLayout.setVisibility(View.VISIBLE);

        // Both item listeners are bound each time the menu is shown; each item first closes the
        // menu.
        cameraMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentMenuLayout.setVisibility(View.GONE);
                launchCamera();
            }
        });

        galleryMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentMenuLayout.setVisibility(View.GONE);
                launchGallery();
            }
        });
    }

    /**
     * The size warning and the discard dialog share one overlay, so each method resets the title
     * visibility, the texts and the cancel button visibility.
     */
    private void showSizeWarning() {
        confirmContentView.setText(getString(R.string.notes_attachment_max_size_content, 20L));
        confirmAlertLayout.setVisibility(View.VISIBLE);
        confirmTitleView.setVisibility(View.VISIBLE);
        confirmTitleView.setText(getString(R.string.notes_attachment_max_size_title));
        confirmSaveButton.setText(getString(R.string.ok_got_it));
        confirmCancelButton.setVisibility(View.GONE);
    }

    private void showConfirmDiscard() {
        confirmContentView.setText(getString(R.string.confirm_notes));
        confirmAlertLayout.setVisibility(View.VISIBLE);
        confirmTitleView.setVisibility(View.GONE);
        confirmSaveButton.setText(getString(R.string.notes_confirm_keep));
        confirmCancelButton.setVisibility(View.VISIBLE);
    }

    private void launchCamera() {
        // The name gets a millisecond timestamp, such as image_123.jpg, so each capture gets its
        // own file.
        String imageFileName = "image_" + System.currentTimeMillis() + ".jpg";
        imageUri = FileManager.getInstance().createImageFileUri(imageFileName);
        if (imageUri == null) {
            Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image));
            return;
        }
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 24) {
            Uri fileUri = FileManager.getInstance().createImageContentUri(imageFileName);
            if (fileUri == null) {
                Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image));
                return;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        // Request code 30 is handled in onActivityResult, which starts the crop.
        startActivityForResult(intent, 30);
    }

    private void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 31);
    }

    /**
     * Index 20 from the thumbnail posts refresh task 825. Index 10 copies the current text into
     * the note before opening the detail screen. The add-attachment button is hidden, which limits
     * the note to one attachment.
     */
    private void showAttachmentThumbnail() {
        attachmentThumbnail.setVisibility(View.VISIBLE);
        attachmentThumbnail.bindAttachment(attachment, ActivityNote.this, new IndexListener() {
            @Override
            public void onIndexSelected(int index) {
                switch (index) {
                    case 20:
                        refreshAttachment();
                        break;
                    case 10:
                        note.setSubtitle(messageEditText.getText().toString());
                        Utilities.openAttachmentDetail(ActivityNote.this, note, attachment, profileNameView.getText().toString());
                        break;
                    default:
                        break;
                }
            }
        }, true, justAttached);
        menuAttachmentLayout.setVisibility(View.GONE);

        attachmentThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                note.setSubtitle(messageEditText.getText().toString());
                Utilities.openAttachmentDetail(ActivityNote.this, note, attachment, profileNameView.getText().toString());
            }
        });
    }

    /**
     * Posts task 825, whose callback reschedules background work and cancels the note's
     * notification.
     */
    private void refreshAttachment() {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, note, 825);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only stored notes can have attachments to load. It runs on every resume and on matching sync
     * updates.
     */
    private void loadAttachment() {
        if (note.getCreatedAt() != 0L) {
            BackgroundTask task = new BackgroundTask(ActivityNote.this, taskCallback, note.getCreatedAt(), 824);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * msgId is the attachment file path, and the thumbnail path is derived from it; both files are
     * deleted if they exist.
     */
    private void deleteAttachmentFiles() {
        if (attachment != null) {
            String thumbFilePath = FileManager.getInstance().getThumbnailPathFor(attachment.getMsgId());
            Utilities.deleteFileIfExists(attachment.getMsgId());
            Utilities.deleteFileIfExists(thumbFilePath);
        }
    }

    /**
     * Needs imageUri, set by launchCamera or by the gallery branch. The crop writes its result
     * back over the same URI.
     */
    private void startCrop() {
        if (!isFileTooLarge(imageUri.getPath())) {
            CropImage.ActivityBuilder builder = CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON);
            builder.setAllowRotation(false)
                    .setAllowFlipping(false)
                    .setCropMenuCropButtonIcon(R.drawable.conn_tick_white)
                    .setOutputUri(imageUri)
                    .start(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 30:
                // The camera wrote straight into imageUri, so cropping can start without a copy.
                if (resultCode == RESULT_OK) {
                    startCrop();
                }
                break;
            case 31:
                if (resultCode == RESULT_OK) {
                    if (data == null)
                        break;
                    // Resolves the picked image to a file path, makes an app file URI with the
                    // same name, then copies the image in task 106, whose callback starts the
                    // crop. An empty path ends the branch quietly.
                    Uri pickerUri = data.getData();
                    String imagePath = FileManager.getInstance().getImagePathFromUri(pickerUri);
                    if (!Utilities.isEmpty(imagePath)) {
                        String fileName = FileManager.getInstance().getFileNameFromPath(imagePath);
                        imageUri = FileManager.getInstance().createImageFileUri(fileName);
                        if (imageUri == null) {
                            Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image));
                            return;
                        }
                        BackgroundTask task = new BackgroundTask(ActivityNote.this, taskCallback, new String[]{imagePath, imageUri.getPath()}, 106);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
                    // Moves the cropped file's name into the documents path and hands the source,
                    // target and name to task 821; an empty path at either step ends the branch.
                    String newImagePath = cropResult.getUri().getPath();
                    if (!Utilities.isEmpty(newImagePath)) {
                        String fileName = FileManager.getInstance().getFileNameFromPath(newImagePath);
                        String imagePath = FileManager.getInstance().getDocumentsFilePath(fileName, true);
                        if (!Utilities.isEmpty(imagePath)) {
                            fetchAttachmentInfo(newImagePath, imagePath, fileName);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        menuLayout.setVisibility(View.GONE);

        // Three cases: changes pending with no overlay shows the discard dialog; an open overlay
        // is closed; otherwise the screen closes. A note stored during this session is removed
        // first, the same way the discard action does it.
        if (confirmAlertLayout.getVisibility() == View.GONE && hasUnsavedChanges) {
            messageEditText.clearFocus();
            showConfirmDiscard();

        } else if (confirmAlertLayout.getVisibility() == View.VISIBLE) {
            confirmAlertLayout.setVisibility(View.GONE);

        } else {
            if (editMode == 0 && note.getCreatedAt() != 0L) {
                ReminderManager.getInstance().cancelReminder(note.getCreatedAt());
                deleteAttachmentFiles();
            }

            NoteDraftManager.getInstance().clearDraft(note.getCreatedAt());
            finishWithResult(null, Activity.RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView for the layout to use
        // it.
        setTheme(ThemeHelper.getDialogTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notes);

        // note and contactCache must be present, because setupNote and initViews use them without
        // null checks.
        phoneNumber = getIntent().getStringExtra("note_phone_number");
        note = getIntent().getParcelableExtra("note_data");
        contactCache = getIntent().getParcelableExtra("contact_cache_data");

        ThemeHelper.applyDialogSize(this);

        // Restores the attachment flag and the pending image URI, so a camera or crop result that
        // arrives after recreation still finds its file.
        if (savedInstanceState != null) {
            justAttached = savedInstanceState.getBoolean("is_just_now_attached");
            String uri = savedInstanceState.getString("file_uri");
            if (uri != null)
                imageUri = Uri.parse(uri);
        }

        setupNote();
        // Touches outside the dialog window do not close it.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, this);

        switch (requestCode) {
            case 124:
                // Checks the permission state again through PermissionManager rather than reading
                // grantResults.
                boolean permitted = PermissionManager.getInstance().hasPermissionsFor(requestCode);
                if (permitted) {
                    showAttachmentMenu();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the attachment on every resume, including the return from the detail screen.
        loadAttachment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_just_now_attached", justAttached);
        if (imageUri != null)
            outState.putString("file_uri", imageUri.toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sync listener is registered only between onStart and onStop, so updates arrive only
        // while the screen is visible.
        ReminderManager.getInstance().addListener(syncListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReminderManager.getInstance().removeListener(syncListener);
    }

    // Reloads the attachment when a status update arrives for the current note
    private ResultListener syncListener = new ResultListener() {
        @Override
        public void onResult(final long id, final String uuid, final int status) {
            // Only these four statuses trigger a reload. The id check and the load run on the UI
            // thread because they read the note and update views.
            switch (status) {
                case 10:
                case 20:
                case 30:
                case 60:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (id == note.getCreatedAt()) {
                                loadAttachment();
                            }
                        }
                    });
                    break;
            }
        }
    };
}
