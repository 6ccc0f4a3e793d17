/*
 * Lets the user write a new note or edit an existing one for the bubble selected in
 * RoloscopeManager, and shows the note's attached image with download and retry controls.
 * onViewCreated looks up the views; each time the fragment is shown, onHiddenChanged calls
 * resetForm and then bindNote with the activity's presenter note. While the user types, the text
 * watcher saves a draft with status 3: it inserts the note once and updates it after its id comes
 * back. Background results for requests 824, 825 and 88 reach noteCallback, keyed by request id.
 * When closeOnResult is set, the next result closes the overlay, and a ReminderManager listener
 * registered between onStart and onStop reloads the attachment.
 */
package com.velsalin.rolo.roloscope;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.model.ContactMeta;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.support.ResultListener;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * The type Add notes fragment.
 */
public class AddNotesFragment extends Fragment implements
        View.OnClickListener {
  /**
   * The title text.
   */
  private TextView titleText;
  /**
   * The edit text.
   */
  private EditText noteEditText;
  /**
   * The Save button.
   */
  private RoloButton saveButton;
  /**
   * The Note manager.
   */
  private ContactDataUpdater noteManager;
  /**
   * The Edit mode.
   */
  private int editMode = 0;
  /**
   * The Editing note id.
   */
  private long editingNoteId = 0;
  /**
   * The Text edited.
   */
  public boolean textEdited = false;
  /**
   * The Close on result.
   */
  public boolean closeOnResult = false;
  /**
   * The Confirm alert layout.
   */
  private View confirmAlertLayout;
  /**
   * The Confirm message text.
   */
  private TextView confirmMessageText;
  /**
   * Views for the attachment thumbnail, its download and retry overlays, and the full-size detail
   * panel; onViewCreated looks them all up.
   */
  private View attachmentLayout;
  private View attachmentDetailContainer;
  private View attachmentDownloadLayout;
  private View attachmentRetryLayout;
  private View attachmentDetailNotesLayout;
  private ProgressBar attachmentRetryProgress;
  private ProgressBar downloadProgressBar;
  private TextView attachmentSizeText;
  private TextView attachmentDetailNotesText;
  /**
   * Note passed to bindNote, or null for a new note; its getCreatedAt() serves as the note id and,
   * cast to int, as the notification id.
   */
  private ConversationInfo editingNote;
  /**
   * First attachment returned by request 824 for the edited note; showAttachment and
   * showAttachmentDetail read it.
   */
  private IpMessage attachment;
  private ImageView attachmentImage;
  private ImageView attachmentRetryIcon;
  private ImageView attachmentDetailImage;
  /**
   * The Request pending.
   */
  private boolean requestPending = false;
  /**
   * The Text watcher.
   */
  private TextWatcher textWatcher = new TextWatcher() {
    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Runs on every edit: non-empty text enables save and keeps a draft stored, while empty text
    // disables save.
    public void onTextChanged(CharSequence s, int start,
            int before, int count) {
      if (!Utilities.isEmpty2(noteEditText.getText().toString())) {
        saveButton.setEnabled(true);
        saveButton.setAlpha(1);
        // Keeps the typed text stored with status 3 while the user is still editing
        if (editingNoteId != 0) {
          noteManager.enqueueCtcStatus(editingNoteId, noteEditText.getText().toString(), 3, 0, noteCallback);
        } else if (!textEdited) {
          RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();
          // A non-empty photo URI is passed as the number-or-email argument; otherwise the
          // normalized number is added as extra user info.
          if (!Utilities.isEmpty2(bubble.getPhotoUri())) {
            addNote(bubble.getPhotoUri(), noteEditText.getText().toString(), 102
                    , 0, 3);
          } else {
            addNote(bubble.getPhotoUri(), noteEditText.getText().toString(), 102, 0, 3
                    , bubble.getNormalizedNumber());
          }
        }
        if (!textEdited) {
          textEdited = true;
        }
      } else {
        // Greys the button to 0.38 alpha, the same disabled look resetForm sets.
        saveButton.setEnabled(false);
        saveButton.setAlpha(0.38f);
      }
    }
  };
  /**
   * The Note callback.
   */
  private ValueCallback noteCallback = new ValueCallback() {
    @Override
    public void onResult(Object response, int requestId) {
      // Clearing the flag on every result lets addNote queue its next insert.
      requestPending = false;
      // After save or discard, the first result to arrive closes the overlay and skips the
      // request-specific handling below.
      if (closeOnResult) {
        closeOverlay();
        closeOnResult = false;
        return;
      }
      switch (requestId) {
        // Attachment query: only the first attachment is shown, and a null or empty list leaves
        // the attachment views unchanged.
        case 824:
          ArrayList<IpMessage> attachments = (ArrayList<IpMessage>) response;
          if (attachments != null && attachments.size() > 0) {
            attachment = attachments.get(0);
            showAttachment();
          }
          break;
        // Attachment save retry finished: reschedules background work and cancels the notification
        // whose id is the note's creation time.
        case 825:
          ReminderManager.getInstance().scheduleBackgroundWork();
          NotificationBuilder.getInstance().cancelNotification((int) editingNote.getCreatedAt());
          return;
        // Insert result: index 0 holds the new id (0 means failure) and index 1 the contact's
        // ContactMeta.
        case 88:
          if (response != null) {
            ArrayList mArrayList = (ArrayList) response;
            long eventId = (Long) mArrayList.get(0);
            if (eventId == 0) {
              Utilities.log(Log.WARN, "Unable to add note");
              Utilities.showToast(getActivity(), ApplicationNekt.getAppContext().getString(R.string.unable_to_add_note));
              return;
            }
            ContactMeta meta = (ContactMeta) mArrayList.get(1);
            // Rank 103 only logs a warning when the contact is not both blocked and starred; the
            // note id is still stored.
            if (meta != null && meta.getRank() == 103) {
              if (!meta.isBlocked() || !meta.isStarred()) {
                Utilities.log(Log.WARN, "Reminder either checked only for me or your friend doesn't have Reminder " +
                        "feature");
              }
            }
            // Storing the id switches later typing and the save button from insert to update.
            editingNoteId = eventId;
          }
          return;
      }
    }
  };
  /**
   * The Note change listener.
   */
  private ResultListener noteChangeListener = new ResultListener() {
    // Called by ReminderManager while the fragment is started; types 10, 20, 30 and 60 reload the
    // attachment and all other types are ignored.
    @Override
    public void onResult(long id, String value, int type) {
      // Reloads the attachment when an event of these types concerns the note being edited
      switch (type) {
        case 10:
        case 20:
        case 30:
        case 60:
          Activity activity = getActivity();
          // Skips the work once the fragment is detached or its activity is closing.
          if (activity == null || activity.isFinishing()) {
            return;
          }
          // The id check runs on the UI thread, so it compares against editingNoteId as that
          // thread last set it.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (id == editingNoteId) {
                loadAttachment();
              }
            }
          });
          break;
      }
    }
  };

  /**
   * Queries the edited note's attachments on the thread pool as request 824, with results going to
   * noteCallback; a note with id 0 is not stored yet, so nothing is queried.
   */
  private void loadAttachment() {
    if (editingNoteId != 0) {
      new BackgroundTask(ApplicationNekt.getAppContext(), noteCallback, editingNoteId, 824)
              .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Dialog of type 35 telling the user to check the connection; both callbacks do nothing.
   */
  private void showNoInternetDialog(Activity activity) {
    MessageDialog dialog = new MessageDialog(activity, 35,
            activity.getString(R.string.attach_check_internet_connection_title),
            activity.getString(R.string.attach_check_internet_connection_content), new DialogCallback() {
      @Override
      public void onAccept() {
      }

      @Override
      public void onCancel() {
      }
    });
    dialog.show();
  }

  /**
   * Fills the form from contactNote, or prepares an empty form when it is null; it runs after
   * resetForm, which removed the text watcher, and adds the watcher again at the end.
   */
  private void bindNote(ConversationInfo contactNote) {
    editingNote = contactNote;
    RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();
    // The title falls back to the raw number when the bubble has no display name.
    String title = bubble.getDisplayName() != null ? bubble.getDisplayName() : bubble.getRawNumber();
    titleText.setText(title);
    if (contactNote != null) {
      editingNoteId = contactNote.getCreatedAt();
      if (!Utilities.isEmpty2(contactNote.getSubtitle())) {
        // The text is set before the watcher is added, so loading an existing note does not
        // trigger a draft save.
        noteEditText.setText(contactNote.getSubtitle());
        noteEditText.setSelection(contactNote.getSubtitle().length());
      }
      loadAttachment();
    } else {
      editingNoteId = 0;
    }

    // Edit mode is 1 exactly when the note has a non-zero id.
    editMode = 1;
    if (editingNoteId == 0) {
      editMode = 0;
    }
    // An existing note already has text, so save is enabled without waiting for typing.
    if (editMode == 1) {
      saveButton.setEnabled(true);
      saveButton.setAlpha(1);
      confirmMessageText.setText(getString(R.string.confirm_notes_edit));
    } else {
      confirmMessageText.setText(getString(R.string.confirm_notes));
    }
    noteEditText.addTextChangedListener(textWatcher);
  }

  /**
   * When an edited note that was a draft (status 3) is saved, lowers the bubble's draft count by
   * one, clamped at zero: count 2 becomes 1, and count 0 stays 0.
   */
  private void decrementNoteCount(RoloBubble bubble) {
    if (editMode == 1 && editingNote != null && editingNote.getStatus() == 3) {
      int count = bubble.getDraftCount();
      if (count > 0) {
        count--;
      } else {
        count = 0;
      }
      bubble.setDraftCount(count);
    }
  }

  /**
   * Add note.
   *
   * @param numberOrEmail the number or email
   * @param content       the content
   * @param contentType   the content type
   * @param LongForm      the long form
   * @param status        the status
   */
  private void addNote(String numberOrEmail, String content, int contentType, long LongForm, int status, String... userInfo) {
    // Drops the call while an earlier request still awaits its callback, so only one insert is in
    // flight.
    if (requestPending) {
      return;
    }
    AnalyticsTracker.getInstance().trackEvent("add_note_v2");
    noteManager.enqueueInsert(numberOrEmail, content, contentType, LongForm, status, noteCallback, userInfo);
    requestPending = true;
  }

  /**
   * Shows the thumbnail from the cached image path (variant 101); getMsgId() is used as the full
   * file's path, and the download overlay appears only when that file is missing.
   */
  private void showAttachment() {
    attachmentLayout.setVisibility(View.VISIBLE);
    attachmentRetryLayout.setVisibility(View.GONE);
    attachmentDownloadLayout.setVisibility(View.GONE);
    ImageUtils.loadImageUncached(FileManager.getInstance().getCachedImagePath(attachment, 101), ApplicationNekt
                    .getAppContext(), attachmentImage, Utilities.getDimensionPixels(R.dimen.notes_attachment_thumbnail_width),
            Utilities.getDimensionPixels(R.dimen.notes_attachment_thumbnail_height));
    if (Utilities.isFileExist(attachment.getMsgId())) {
      attachmentDownloadLayout.setVisibility(View.GONE);
    } else {
      // The size label is formatted from attachment.getTimestamp().
      attachmentSizeText.setText(FileManager.getInstance().formatFileSize(attachment.getTimestamp()));
      attachmentDownloadLayout.setVisibility(View.VISIBLE);
    }

    attachmentDownloadLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
          showNoInternetDialog(getActivity());
        } else {
          showAttachmentDetail();
        }
      }
    });

    // Status 10 shows the retry icon; a pending save in ReminderManager is checked second and
    // switches the overlay to the spinner.
    if (attachment.getStatus() == 10) {
      attachmentRetryLayout.setVisibility(View.VISIBLE);
      attachmentRetryProgress.setVisibility(View.GONE);
      attachmentRetryIcon.setVisibility(View.VISIBLE);
    }
    if (ReminderManager.getInstance().hasPendingAttachment(attachment.getMsgId())) {
      attachmentRetryLayout.setVisibility(View.VISIBLE);
      attachmentRetryProgress.setVisibility(View.VISIBLE);
      attachmentRetryIcon.setVisibility(View.GONE);
    }
    attachmentRetryLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored while the spinner shows in place of the icon.
        if (attachmentRetryIcon.getVisibility() == View.VISIBLE) {
          final Activity activity = getActivity();
          if (!Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
            showNoInternetDialog(activity);
          } else {
            MessageDialog dialog = new MessageDialog(activity, 34,
                    activity.getString(R.string.attach_save_failed_title),
                    activity.getString(R.string.attach_save_failed_content), new DialogCallback() {
              @Override
              public void onAccept() {
              }

              // The retry is started from onCancel of dialog 34 rather than onAccept; it swaps the
              // icon for the spinner until request 825 completes.
              @Override
              public void onCancel() {
                attachmentRetryProgress.setVisibility(View.VISIBLE);
                attachmentRetryIcon.setVisibility(View.GONE);
                retryAttachmentSave();
              }
            });
            dialog.show();
          }
        }
      }
    });
    attachmentLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showAttachmentDetail();
      }
    });
  }


  /**
   * Resubmits the whole edited note as request 825; noteCallback then reschedules reminders and
   * cancels its notification.
   */
  private void retryAttachmentSave() {
    new BackgroundTask(ApplicationNekt.getAppContext(), noteCallback, editingNote, 825)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  /**
   * Opens the full-size panel with the note text scrollable below it, clearing any previous image
   * first.
   */
  private void showAttachmentDetail() {
    attachmentDetailContainer.setVisibility(View.VISIBLE);
    attachmentDetailImage.setImageResource(0);
    if (!Utilities.isEmpty2(editingNote.getSubtitle())) {
      attachmentDetailNotesLayout.setVisibility(View.VISIBLE);
      attachmentDetailNotesText.setText(editingNote.getSubtitle());
      attachmentDetailNotesText.setMovementMethod(new ScrollingMovementMethod());
    } else {
      attachmentDetailNotesLayout.setVisibility(View.GONE);
    }
    // A file already on disk is loaded at screen size; otherwise it is downloaded as request 823,
    // whose own callback leaves requestPending and closeOnResult untouched.
    if (Utilities.isFileExist(attachment.getMsgId())) {
      downloadProgressBar.setVisibility(View.GONE);
      ImageUtils.loadImageUncached(attachment.getMsgId(), ApplicationNekt.getAppContext(), attachmentDetailImage, Utilities.getScreenWidthPx(), Utilities.getScreenHeightPx());
    } else {
      // The download task receives the note's creation time through the attachment's ack time.
      attachment.setAckTime(editingNote.getCreatedAt());
      new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
        @Override
        public void onResult(Object response, int requestId) {
          downloadProgressBar.setVisibility(View.GONE);
          IpMessage ipMessage = (IpMessage) response;
          if (ipMessage != null && Utilities.isFileExist(ipMessage.getMsgId())) {
            ImageUtils.loadImageUncached(ipMessage.getMsgId(), ApplicationNekt.getAppContext(), attachmentDetailImage, Utilities.getScreenWidthPx(),
                    Utilities.getScreenHeightPx());
          } else {
            Utilities.showToast(getActivity(), ApplicationNekt.getAppContext().getString(R.string
                    .download_failed_try_later));
          }
        }
      }, attachment, 823).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    attachmentDetailNotesLayout.setBackground(ThemeHelper.getShadowDrawable(getActivity(), true));
  }

  /**
   * Reset form.
   */
  private void resetForm() {
    confirmAlertLayout.setVisibility(View.GONE);
    noteEditText.removeTextChangedListener(textWatcher);
    noteEditText.setText(null);
    editingNoteId = 0;
    textEdited = false;
    editMode = 0;
    closeOnResult = false;
    saveButton.setEnabled(false);
    saveButton.setAlpha(0.38f);
    attachmentLayout.setVisibility(View.GONE);
    attachmentDetailContainer.setVisibility(View.GONE);
  }

  /**
   * Close overlay.
   */
  private void closeOverlay() {
    ((RoloscopeOverlay) getActivity()).showDefaultView();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ro_add_notes_save_text:
        Utilities.hideKeyboardFromActivity(getActivity());
        RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();
        // An existing note is updated with status 1; otherwise a note is inserted with status 1,
        // the same two argument forms as the watcher uses with status 3.
        if (editingNoteId != 0) {
          noteManager.enqueueDataUpdate(editingNoteId, noteEditText.getText().toString(), 0, 1, noteCallback);
        } else if (!Utilities.isEmpty2(bubble.getPhotoUri())) {
          addNote(bubble.getPhotoUri(), noteEditText.getText().toString(), 102
                  , 0, 1);
        } else {
          addNote(bubble.getPhotoUri(), noteEditText.getText().toString(), 102
                  , 0, 1, bubble.getNormalizedNumber());
        }
        // The draft count is adjusted at once, before the save result arrives.
        decrementNoteCount(bubble);
        textEdited = false;
        // Closing the overlay waits for noteCallback's next result.
        closeOnResult = true;
        break;
      case R.id.ro_add_notes_close_layout:
        Utilities.hideKeyboardFromActivity(getActivity());
        // Closing with unsaved edits asks for confirmation; otherwise an open detail panel falls
        // back to the thumbnail, and only then does the overlay close.
        if (textEdited) {
          confirmAlertLayout.setVisibility(View.VISIBLE);
        } else {
          if (attachmentDetailContainer.getVisibility() == View.VISIBLE) {
            attachmentDetailContainer.setVisibility(View.GONE);
            showAttachment();
          } else {
            closeOverlay();
          }
        }
        break;
      case R.id.ro_add_notes_confirm_cancel_button:
        // Discard: a draft inserted this session (edit mode 0) goes to enqueueIdUpdate, while an
        // existing note gets its original subtitle and status written back.
        if (editingNoteId != 0) {
          if (editMode == 0) {
            noteManager.enqueueIdUpdate(editingNoteId, noteCallback);
          } else {
            noteManager.enqueueCtcStatus(editingNoteId, editingNote.getSubtitle(), editingNote.getStatus(), 0,
                    noteCallback);
          }
        }
        textEdited = false;
        closeOnResult = true;
        break;
      // This button only hides the alert and returns the user to editing.
      case R.id.ro_add_notes_confirm_save_button:
        confirmAlertLayout.setVisibility(View.GONE);
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.ro_add_notes_fragment, container, false);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // The form is rebuilt each time the fragment becomes visible, so state from the previous
    // bubble never carries over.
    if (!hidden) {
      resetForm();
      bindNote(((RoloscopeOverlay) getActivity()).presenter);
      if (isVisible()) {
        AnalyticsTracker.getInstance().trackEventStub("Roloscope - Add note");
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The listener is registered only between onStart and onStop, matching removeListener in
    // onStop.
    ReminderManager.getInstance().addListener(noteChangeListener);
  }

  @Override
  public void onStop() {
    super.onStop();
    ReminderManager.getInstance().removeListener(noteChangeListener);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Finishes the activity when no bubble is selected, since binding and saving read that bubble.
    if (RoloscopeManager.getInstance().getSelectedBubble() == null) {
      Utilities.log(Log.WARN, "### Bubble list cleared before add notes fragment opened.");
      getActivity().finish();
      return;
    }
    noteManager = ContactDataUpdater.getInstance();

    noteEditText = (EditText) view.findViewById(R.id.ro_add_notes_edit_text);
    saveButton = (RoloButton) view.findViewById(R.id.ro_add_notes_save_text);
    confirmAlertLayout = view.findViewById(R.id.ro_add_notes_confirm_alert_layout);
    titleText = (TextView) view.findViewById(R.id.ro_add_notes_title_text);
    confirmMessageText = (TextView) view.findViewById(R.id.ro_add_notes_confirm_message);

    view.findViewById(R.id.ro_add_notes_close_layout).setOnClickListener(this);
    view.findViewById(R.id.ro_add_notes_save_text).setOnClickListener(this);
    view.findViewById(R.id.ro_add_notes_confirm_cancel_button).setOnClickListener(this);
    view.findViewById(R.id.ro_add_notes_confirm_save_button).setOnClickListener(this);
    confirmAlertLayout.setOnClickListener(this);
    ImageView imageView = (ImageView) view.findViewById(R.id.ro_add_notes_close);
    // Close icon is the first id of theme icon set 19.
    int[] resId = ThemeIconResources.getInstance().getIconIds(19);
    imageView.setImageResource(resId[0]);

    attachmentImage = (ImageView) view.findViewById(R.id.attachment_image);
    attachmentLayout = view.findViewById(R.id.attachment_layout);
    attachmentDownloadLayout = view.findViewById(R.id.attachment_download_layout);
    attachmentSizeText = (TextView) view.findViewById(R.id.attachment_size_text);
    attachmentDetailContainer = view.findViewById(R.id.attachment_detail_container);
    attachmentRetryLayout = view.findViewById(R.id.attachment_retry_layout);
    attachmentRetryIcon = (ImageView) view.findViewById(R.id.attachment_retry_icon);
    attachmentRetryProgress = (ProgressBar) view.findViewById(R.id.attachment_retry_progressbar);
    attachmentDetailNotesLayout = view.findViewById(R.id.attachment_detail_notes_layout);
    downloadProgressBar = (ProgressBar) view.findViewById(R.id.downloading_progress_bar);
    // Starts visible; showAttachmentDetail hides it when the full image is shown or the download
    // ends.
    downloadProgressBar.setVisibility(View.VISIBLE);
    attachmentDetailNotesText = (TextView) view.findViewById(R.id.attachment_detail_notes_text);
    attachmentDetailImage = (ImageView) view.findViewById(R.id.attachment_detail_image);
  }
}
