/*
 * Shows one message attachment image full screen, with an optional scrolling notes panel below and
 * a toolbar above. onCreate applies the theme, styles the status bar and toolbar, reads the note
 * and attachment from the intent, finds the views and then calls bindData. bindData fills the
 * notes, then shows the image straight away if its file exists, or starts a BackgroundTask to
 * fetch it first. Tapping the image calls toggleNotes, which slides the notes panel and toolbar
 * off screen or back; notesVisible records which way the next tap goes.
 */
package com.velsalin.rolo.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityAttachmentDetail extends AppCompatActivity {
    private ConversationInfo note;
    private IpMessage attachment;
    private ImageView image;
    private View notesLayout;
    private ProgressBar progressBar;
    private TextView notesText;
    private Toolbar toolbar;
    /**
     * Starts true because both panels begin on screen; toggleNotes flips it on every tap.
     */
    private boolean notesVisible = true;

    private void bindData() {
        // The panel is removed with GONE when the subtitle is empty, so it takes no layout space.
        if (!Utilities.isEmpty2(note.getSubtitle())) {
            notesLayout.setVisibility(View.VISIBLE);
            notesText.setText(note.getSubtitle());
            notesText.setMovementMethod(new ScrollingMovementMethod());
        } else {
            notesLayout.setVisibility(View.GONE);
        }

        // The message id is the key both for checking the stored file and for loading the image in
        // loadImage.
        if (Utilities.isFileExist(attachment.getMsgId())) {
            progressBar.setVisibility(View.GONE);
            loadImage();
        }
        else {
            attachment.setAckTime(note.getCreatedAt());
            // The task gets the attachment and tag 823, and onResult receives its answer; the
            // progress bar stays visible until then. On success the returned message replaces
            // attachment so loadImage uses its id. A null result or a still-missing file shows a
            // toast and never calls loadImage.
            new BackgroundTask(this, new ValueCallback() {
                @Override
                public void onResult(Object result, int tag) {
                    progressBar.setVisibility(View.GONE);
                    IpMessage msg = (IpMessage) result;
                    if (msg != null && Utilities.isFileExist(msg.getMsgId())) {
                        attachment = msg;
                        loadImage();
                    } else {
                        Utilities.showToast(ActivityAttachmentDetail.this, ApplicationNekt.getAppContext().getString(R.string.download_failed_try_later));
                    }
                }
            }, attachment, 823).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Set on both paths, so the panels can be toggled even while the download is still
        // running.
        image.setOnClickListener(( v ) -> toggleNotes());

    /* Shades */
        GradientDrawable shade = new GradientDrawable();
        // The three colours run from low to high alpha; with BOTTOM_TOP the low-alpha colour sits
        // at the bottom of the notes panel, and TOP_BOTTOM below puts it at the top of the
        // toolbar.
        shade.setColors(new int[]{Utilities.getColor2(R.color.shade_bg_color_low_alpha),
                Utilities.getColor2(R.color.shade_bg_color_med_alpha), Utilities.getColor2(R.color.shade_bg_color_high_alpha)});
        shade.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
        notesLayout.setBackground(shade);

        GradientDrawable topShade = new GradientDrawable();
        topShade.setColors(new int[]{Utilities.getColor2(R.color.shade_bg_color_low_alpha),
                Utilities.getColor2(R.color.shade_bg_color_med_alpha), Utilities.getColor2(R.color.shade_bg_color_high_alpha)});
        topShade.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        toolbar.setBackground(topShade);
    }

    private void loadImage() {
        image.setVisibility(View.VISIBLE);
        // Skips the image cache and scales to the screen's pixel width and height.
        ImageUtils.loadImageUncached(attachment.getMsgId(), ApplicationNekt.getAppContext(), image, Utilities.getScreenWidthPx(), Utilities.getScreenHeightPx());
    }

    private void toggleNotes() {
        ArrayList<Animator> animatorList = new ArrayList<>();
        if (notesVisible) {
      /* Text view */
            ObjectAnimator anim = ObjectAnimator.ofFloat(notesLayout, "translationY", notesLayout.getHeight());
            anim.setInterpolator(new AccelerateInterpolator(2.5f));
            animatorList.add(anim);

      /* Toolbar */
            anim = ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight());
            anim.setInterpolator(new AccelerateInterpolator(2.5f));
            animatorList.add(anim);
        }
        else {
      /* Text view */
            ObjectAnimator anim = ObjectAnimator.ofFloat(notesLayout, "translationY", 0.0f);
            anim.setInterpolator(new DecelerateInterpolator(2.5f));
            animatorList.add(anim);

      /* Toolbar */
            anim = ObjectAnimator.ofFloat(toolbar, "translationY", 0.0f);
            anim.setInterpolator(new DecelerateInterpolator(2.5f));
            animatorList.add(anim);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // Both animations run at the same time so the panels move in step.
        animatorSet.playTogether(animatorList);
        animatorSet.start();

        notesVisible = !notesVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the theme is in place before the window and views are
        // created.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attachment_detail);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(Utilities.getColor2(R.color.black));
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setTitle(getIntent().getStringExtra("note_to"));
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both extras must be present, because bindData dereferences note and attachment without
        // null checks.
        note = getIntent().getParcelableExtra("note_data");
        attachment = getIntent().getParcelableExtra("attachment_data");

        notesLayout = findViewById(R.id.attachment_detail_notes_layout);
        progressBar = (ProgressBar) findViewById(R.id.downloading_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        notesText = (TextView) findViewById(R.id.attachment_detail_notes_text);
        image = (ImageView) findViewById(R.id.attachment_detail_image);

        // Runs last because it relies on every view field and both models having been set above.
        bindData();
    }
}
