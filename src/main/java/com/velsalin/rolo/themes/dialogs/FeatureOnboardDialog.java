/*
 * Shows a three-screen feature walkthrough (shortcut tip, missed-call alert tip, move-to-dock tip)
 * and remembers across openings which screen the user reached. onCreate reads the saved screen
 * index, wires the buttons and draws that screen. Enable and later clicks go through
 * advanceScreen, which logs, increments and saves the index, redraws and animates the content.
 * Enabling on the missed-call screen takes a detour: it opens notification access settings, and a
 * delayed handler message later advances the screen. The OK button stores a completion flag and
 * closes the dialog.
 */
package com.velsalin.rolo.themes.dialogs;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.animation.ViewAnimations;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.util.Utilities;

public class FeatureOnboardDialog extends Dialog implements View.OnClickListener {

    /**
     * The only message code the handler acts on, sent from handleEnableClick on the missed-call
     * screen.
     */
    private static final int RESULT_POPUP_CHANGED = 10;

    private Activity activity;
    /**
     * Ranges over 0 to 2 for the three screens and is persisted under
     * KEY_ONBOARD_FEATURE_SCREEN_INDEX so a reopened dialog resumes where the user left off.
     */
    private int screenIndex = 0;
    private View contentLayout;

    /**
     * Built without an explicit Looper, so it posts to the thread that constructs the dialog. On
     * RESULT_POPUP_CHANGED it opens the transparent activity first and then advances the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RESULT_POPUP_CHANGED:
                    NotificationUtils.openTransparentActivity();
                    advanceScreen();
                    break;
            }
        }
    };

    public FeatureOnboardDialog(Activity activity) {
        super(activity, ThemeHelper.getDialogTheme());
        this.activity = activity;
    }

    /**
     * Applies bold and the given color across the whole string. Callers pad the text with spaces,
     * so the surrounding spaces are styled as well.
     */
    private SpannableString buildHighlightedText(String str, int colorId) {
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Utilities.getColor(colorId)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Reads the saved index that determines which feature onboarding screen is shown.
     */
    private void loadScreenIndex() {
        // Falls back to 0, the shortcut screen, when nothing has been saved yet.
        screenIndex = AppPreferences.getInt(
                "KEY_ONBOARD_FEATURE_SCREEN_INDEX", 0);
    }

    /**
     * Binds each button in the dialog.
     */
    private void bindButtons() {
        findViewById(R.id.enable_button).setOnClickListener(this);
        findViewById(R.id.later_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
        contentLayout = findViewById(R.id.content_layout);
        // Called here, after the views are looked up, because showScreen needs the inflated layout
        // and the index from loadScreenIndex.
        showScreen();
    }

    /**
     * Displays text and image that correspond with the current screen.
     */
    private void showScreen() {
        ImageView imageView = (ImageView) findViewById(R.id.image_view);
        RoloTextView headingText = (RoloTextView) findViewById(R.id.header_text);
        RoloTextView featureText = (RoloTextView) findViewById(R.id.feature_text);
        View slide1 = findViewById(R.id.slide1);
        View slide2 = findViewById(R.id.slide2);
        View buttonLayout = findViewById(R.id.button_layout);
        View gotItLayout = findViewById(R.id.got_it_layout);
        // An index outside 0 to 2 matches no case, so the views keep their layout defaults and no
        // view event is logged.
        switch (screenIndex) {
            case 0:
                AnalyticsTracker.getInstance().trackEvent("feature_popup_shortcut_view");
                slide1.setBackgroundResource(R.drawable.onboard_rounded_selected);
                slide2.setBackgroundResource(R.drawable.onboard_rounded_unselected);
                imageView.setImageResource(R.drawable.onboard_tip_shortcut);
                buttonLayout.setVisibility(View.VISIBLE);
                gotItLayout.setVisibility(View.GONE);
                headingText.setText(R.string.onboard_feature_heading);
                // The body is prefix + " " + middle + " " + suffix, and only the padded middle is
                // highlighted. For example, prefix "Add ", middle "shortcuts" and suffix "now"
                // give "Add  shortcuts now" with " shortcuts " bold and green.
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                stringBuilder.append(activity.getString(R.string.onboard_feature_shortcut_text_prefix));
                stringBuilder.append(buildHighlightedText(" " + activity.getString(R.string.onboard_feature_shortcut_text_middle) + " ", R.color.lt_success_color));
                stringBuilder.append(activity.getString(R.string.onboard_feature_shortcut_text_suffix));
                featureText.setText(stringBuilder);
                break;
            case 1:
                AnalyticsTracker.getInstance().trackEvent("feature_popup_missedcall_view");
                slide1.setBackgroundResource(R.drawable.onboard_rounded_unselected);
                slide2.setBackgroundResource(R.drawable.onboard_rounded_selected);
                imageView.setImageResource(R.drawable.onboard_tip_missed_call_alert);
                buttonLayout.setVisibility(View.VISIBLE);
                gotItLayout.setVisibility(View.GONE);
                headingText.setText(R.string.onboard_feature_heading_1);
                SpannableStringBuilder stringBuilder1 = new SpannableStringBuilder();
                stringBuilder1.append(activity.getString(R.string.onboard_feature_missed_call_text_prefix));
                stringBuilder1.append(buildHighlightedText(" " + activity.getString(R.string.onboard_feature_missed_call_text_middle) + " ", R.color.lt_error_color));
                stringBuilder1.append(activity.getString(R.string.onboard_feature_missed_call_text_suffix));
                featureText.setText(stringBuilder1);
                break;
            // The slide indicators are not touched here, so they keep whatever state the previous
            // screen or the layout left them in.
            case 2:
                AnalyticsTracker.getInstance().trackEvent("feature_popup_dock_view");
                buttonLayout.setVisibility(View.GONE);
                gotItLayout.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.onboard_tip_move_to_dock);
                headingText.setText(buildHighlightedText(activity.getString(R.string.onboard_feature_heading_2), R.color.lt_success_color));
                featureText.setText(R.string.onboard_feature_move_to_dock_text);
                break;
        }
    }

    /**
     * Moves to the next screen, and saves the updated screen index.
     */
    private void advanceScreen() {
        // Only screens 0 and 1 have a "later" event; advancing from screen 2 logs nothing here.
        switch (screenIndex) {
            case 0:
                AnalyticsTracker.getInstance().trackEvent("feature_popup_shortcut_later");
                break;
            case 1:
                AnalyticsTracker.getInstance().trackEvent("feature_popup_missedcall_later");
                break;
        }
        // The new index is saved before redrawing, so closing the dialog right after a click still
        // resumes at the next screen.
        screenIndex++;
        AppPreferences.putInt("KEY_ONBOARD_FEATURE_SCREEN_INDEX", screenIndex);
        showScreen();
        animateContentIn();
    }

    /**
     * Takes the appropriate action when the user clicks enable button. Also moves to the next screen, unless it's
     * the last screen.
     */
    private void handleEnableClick() {
        switch (screenIndex) {
            case 0:
                AnalyticsTracker.getInstance().trackEvent("feature_popup_shortcut_enable");
                AnalyticsTracker.getInstance().trackEvent("tips_shortcuts_added");
                AnalyticsTracker.getInstance().trackEvent("shortcuts_added");
                // advanceScreen runs before the shortcuts are installed. It also logs the shortcut
                // "later" event, so an enable here records both events and saves index 1.
                advanceScreen();
                Utilities.installShortcuts();
                Utilities.showToast(activity, ApplicationNekt.getAppContext()
                        .getString(R.string.shortcuts_installed));
                break;
            case 1:
                AnalyticsTracker.getInstance().trackEvent("feature_popup_missedcall_enable");
                // This case does not advance right away. The settings screen opens, and 300 ms
                // later the handler message opens the transparent activity and calls
                // advanceScreen, which also logs the missed-call "later" event.
                NotificationUtils.openNotificationAccessSettings();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(RESULT_POPUP_CHANGED);
                    }
                }, 300);
                break;
        }
    }

    /**
     * Reveals the content layout.
     */
    private void revealContent() {
        // Passes a null listener because nothing needs to happen after the fade-in.
        ViewAnimations.fadeInStaggered(null, new View[]{contentLayout});
    }

    /**
     * Animates the content layout after switching screens; the content is revealed when the animation starts.
     */
    private void animateContentIn() {
        // Only onAnimationStart does anything: the fade-in of the same layout starts as soon as
        // the fade-out begins. The other callbacks are left empty.
        ViewAnimations.fadeOutStaggered(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                revealContent();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }, contentLayout);
    }

    @Override
    public void onClick(View v) {
        // Enable and later both end in advanceScreen, except on the missed-call screen, where
        // enable advances through the delayed handler message. OK is the only path that marks the
        // walkthrough complete and dismisses the dialog.
        switch (v.getId()) {
            case R.id.enable_button:
                handleEnableClick();
                break;
            case R.id.later_button:
                advanceScreen();
                break;
            case R.id.ok_button:
                AnalyticsTracker.getInstance().trackEvent("feature_popup_dock_enable");
                // Stored before dismiss so the flag is written even though the dialog closes right
                // after.
                AppPreferences.putBoolean("KEY_ONBOARD_FEATURE_SCREEN_COMPLETED", true);
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadScreenIndex and bindButtons, because bindButtons looks
        // up views and calls showScreen, which reads screenIndex.
        setContentView(R.layout.dialog_onboard_feature);
        ThemeHelper.applyDialogParams(this);
        loadScreenIndex();
        bindButtons();
    }

    @Override
    public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
        // Finishes the host activity when the dialog is cancelled.
        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The caller's listener runs first, and the host activity finishes even when the
                // passed listener is null. The finishing wrapper exists only if this method is
                // called at all.
                if (listener != null) {
                    listener.onCancel(dialog);
                }
                activity.finish();
            }
        });
    }
}
