package com.velsalin.rolo.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.ui.support.IndexListener;

import java.io.File;

/**
 * Thumbnail of a note's attachment: the picture, a spinner while it uploads (status 10) and a
 * retry mark when the upload failed (status 30). A tap on the picture asks the listener to open
 * it (10), a tap on the retry mark to upload it again (20).
 */
public class NotesAttachmentThumbnail extends FrameLayout {

    private final ImageView image;
    private final ProgressBar progressBar;
    private final ImageView retryMark;

    public NotesAttachmentThumbnail(Context context) {
        this(context, null);
    }

    public NotesAttachmentThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        retryMark = new ImageView(context);
        retryMark.setImageResource(R.drawable.retry_notification);
        addView(retryMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void bindAttachment(IpMessage attachment, Activity activity, IndexListener listener, boolean editable) {
        bindAttachment(attachment, activity, listener, editable, false);
    }

    /**
     * Shows the attachment; justAttached: picked now and not saved yet, so no upload runs.
     */
    public void bindAttachment(IpMessage attachment, Activity activity, final IndexListener listener,
                               boolean editable, boolean justAttached) {
        File file = new File(attachment.getMsgId());
        if (file.exists()) {
            Glide.with(activity).load(file).into(image);
        } else {
            image.setImageDrawable(null);
        }
        int status = attachment.getStatus();
        progressBar.setVisibility(status == 10 && !justAttached ? View.VISIBLE : View.GONE);
        retryMark.setVisibility(status == 30 && editable ? View.VISIBLE : View.GONE);
        if (listener == null) {
            image.setOnClickListener(null);
            retryMark.setOnClickListener(null);
            return;
        }
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIndexSelected(10);
            }
        });
        retryMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIndexSelected(20);
            }
        });
    }
}
