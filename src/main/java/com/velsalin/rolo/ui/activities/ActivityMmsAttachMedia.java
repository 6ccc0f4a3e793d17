/*
 * Shows a preview of a media attachment before it is sent as MMS, along with an editable message
 * body and the recipients. The AttachmentItem arrives as a parcelable intent extra, and a large
 * image is first compressed in a BackgroundTask that replaces its thumbPath. Send returns
 * RESULT_OK with the item and body to the caller. Back and the toolbar arrow ask for confirmation,
 * and a discard deletes the item's files and returns RESULT_CANCELED with is_discard set. The item
 * is saved in the instance state, so recreation shows the saved thumbPath without compressing
 * again.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.support.AttachmentItem;
import com.velsalin.rolo.util.Utilities;

import java.io.File;

public class ActivityMmsAttachMedia extends SyncResultActivity {
    /**
     * Created lazily on first use and reused, so repeated compressions share one dialog.
     */
    private ProgressDialog compressionDialog;

    private EditText messageEdit = null;
    private ImageView previewImage = null;
    private RoloButton sendButton;

    /**
     * Read in onCreate, from the intent on first launch or from the saved state on recreation. Its
     * thumbPath is overwritten with the compressed image's path.
     */
    private AttachmentItem attachmentInfo;

    private void showDiscardDialog() {
        // The discard happens in onCancel. onAccept does nothing, which leaves the user on the
        // screen with the attachment intact.
        MessageDialog dialog = new MessageDialog(this, 11,
                getString(R.string.dialogue_edit_message_body_discard_head),
                getString(R.string.dialogue_edit_message_body_discard_message),
                new DialogCallback() {

                    @Override
                    public void onAccept() {
                    }

                    @Override
                    public void onCancel() {
                        discardAttachment();
                    }
                });
        dialog.show();
    }

    private void discardAttachment() {
        Intent resultIntent = new Intent();
        // is_discard lets the caller tell an explicit discard apart from other cancellations.
        resultIntent.putExtra("is_discard", true);
        setResult(Activity.RESULT_CANCELED, resultIntent);
        logDebug("Discarding attachment");
        // Files are deleted before finish, so the caller must not use this attachment's paths
        // after a discard.
        attachmentInfo.deleteFiles();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mms_attach_media);

        // The send-later button is left visible but cannot be clicked on this screen.
        disableSendLater();

        attachmentInfo = readAttachmentInfo(savedInstanceState);
        logDebug("attachment type = " + attachmentInfo.type);
        setupToolbar();

        setupMessageBody();
        setupSendButton();

        // With saved state, the preview uses whatever thumbPath was saved, and compression is not
        // started again.
        if (savedInstanceState != null) {
            showAttachment();
        } else if (attachmentInfo.isLargeImage()) {
            compressImage();
        } else {
            showAttachment();
        }
    }

    private void logDebug(String message) {
        Utilities.log(5, "---> ActivityMmsAttachMedia: " + message);
    }

    @Override
    public void onBackPressed() {
        showDiscardDialog();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMmsAttachMedia.this.showDiscardDialog();
            }
        });

        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getTitleText());
        ThemeHelper.applyTextColorAttr(toolbarTitle, android.R.attr.textColorPrimary);
        toolbarTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        toolbarTitle.setSelected(true);

        TextView toolbarSubtitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        ThemeHelper.applyTextColorAttr(toolbarSubtitle, android.R.attr.textColorSecondary);
        toolbarSubtitle.setText(getRecipientsText());
    }

    private AttachmentItem readAttachmentInfo(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // The intent and the saved state use the same key, so the item round-trips through
            // onSaveInstanceState unchanged.
            return getIntent().getParcelableExtra("intentMmsAttachedMediaInfo");
        }
        return savedInstanceState.getParcelable("intentMmsAttachedMediaInfo");
    }

    /**
     * Returns an empty title when the attachment is none of image, video or audio.
     */
    private String getTitleText() {
        String title = "";
        if (attachmentInfo.isImage()) {
            title = getString(R.string.menu_send_photo);
        } else if (attachmentInfo.isVideo()) {
            title = getString(R.string.mms_title_send_video);
        } else if (attachmentInfo.isAudio()) {
            title = getString(R.string.mms_title_send_audio);
        }
        return title;
    }

    private void showFileSize() {
        // The size is taken from thumbPath, so after compression it shows the compressed file's
        // size rather than the original's.
        Uri uri = Uri.fromFile(new File(attachmentInfo.thumbPath));
        ((TextView)findViewById(R.id.doc_size)).setText(FileManager.getInstance().getReadableFileSize(uri));
    }

    private String getRecipientsText() {
        // May be null when the caller did not send the extra.
        String recipientsText = getIntent().getStringExtra("intentMmsRecipeintsAsString");
        return recipientsText;
    }

    private void loadPreview() {
        previewImage = (ImageView) findViewById(R.id.image_to_preview);
        previewImage.setClickable(false);
        // Images are shown from thumbPath only if the file exists, and a missing file leaves the
        // preview empty. Other types get a fixed drawable, falling back to the error drawable for
        // unknown types.
        if (attachmentInfo.isImage()) {
            String imagePath = attachmentInfo.thumbPath;
            if (imagePath != null) {
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    Uri imageUri = Uri.fromFile(imageFile);
                    previewImage.setImageURI(imageUri);
                } else {
                    logDebug("loadImageView: err=file not found " + imagePath);
                }
            }
        } else {
            int imageId = R.drawable.error;
            if (attachmentInfo.isVideo()) {
                imageId = R.drawable.video_preview;
            } else if (attachmentInfo.isAudio()) {
                imageId = R.drawable.audio_preview;
            }
            logDebug("loadImageView: attaching video/audio");
            previewImage.setImageDrawable(ContextCompat.getDrawable(this, imageId));
        }
    }

    private void setupSendButton() {
        sendButton = (RoloButton) findViewById(R.id.send_button);
        sendButton.setText(getString(R.string.send_mms_label));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMms();
            }
        });
    }

    private void dismissCompressionDialog() {
        if (compressionDialog != null) {
            compressionDialog.dismiss();
        }
    }

    private void showCompressionDialog() {
        // Setting both number and percent formats to null hides the counters, so the indeterminate
        // bar shows only the message.
        if (compressionDialog == null) {
            compressionDialog = new ProgressDialog(this);
        }
        compressionDialog.setMessage(getString(R.string.mms_compression_in_progress));
        compressionDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        compressionDialog.setIndeterminate(true);
        compressionDialog.setProgressNumberFormat(null);
        compressionDialog.setProgressPercentFormat(null);
        // Touches outside the dialog do not close it while compression runs.
        compressionDialog.setCanceledOnTouchOutside(false);
        compressionDialog.show();
    }

    private void sendMms() {
        Utilities.hideKeyboardFromActivity(this);
        Intent resultIntent = new Intent();
        String body = messageEdit.getText().toString();
        // The body extra is added only when non-empty, so the caller sees no extra rather than an
        // empty string.
        if (!Utilities.isEmpty(body)) {
            resultIntent.putExtra("sms_composer_view_message_body", body);
        }
        // The item is returned with its current thumbPath, which may be the compressed copy.
        resultIntent.putExtra("intentMmsAttachedMediaInfo", attachmentInfo);
        setResult(Activity.RESULT_OK, resultIntent);
        logDebug("back to parent to send MMS");
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The item is stored before super.onSaveInstanceState, and only when present.
        if (attachmentInfo != null) {
            outState.putParcelable("intentMmsAttachedMediaInfo", attachmentInfo);
        }
        super.onSaveInstanceState(outState);
    }

    private void setupMessageBody() {
        messageEdit = (EditText) findViewById(R.id.edit_sms);
        String messageBody = getIntent().
                getStringExtra("sms_composer_view_message_body");

        // A missing body extra becomes an empty string, so the edit box never receives null.
        if (messageBody == null) {
            messageBody = "";
        }
        messageEdit.setText(messageBody);
    }

    private void disableSendLater() {
        findViewById(R.id.send_later_button).setClickable(false);
    }

    private void compressImage() {
        // Request 845 takes the original filePath and returns the compressed image's path as a
        // String. On a non-null path it updates thumbPath, closes the dialog and shows the
        // preview. A null path is only logged, so the dialog stays and no preview is loaded.
        new BackgroundTask(ActivityMmsAttachMedia.this,
                new ValueCallback() {
                    @Override
                    public void onResult(Object result, int status) {
                        String imagePath = (String) result;
                        if (imagePath != null) {
                            attachmentInfo.thumbPath = imagePath;
                            dismissCompressionDialog();
                            showAttachment();
                        } else {
                            logDebug("getCompressedImage: failed compressing file=" + attachmentInfo.filePath);
                        }
                    }
                }, attachmentInfo.filePath,
                845)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The dialog is shown right after the task is started. Its dismissal depends entirely on
        // the callback receiving a non-null path.
        showCompressionDialog();
    }

    /**
     * Called only once thumbPath is final, either at once or after compression, because both the
     * preview and the size read it.
     */
    private void showAttachment() {
        loadPreview();
        showFileSize();
    }
}
