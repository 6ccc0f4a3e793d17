/*
 * Shows either the home-screen coach tour or a single swipe tip, chosen by the integer "coachId"
 * intent extra in onCreate. The tour builds an ordered list of slide ids from the upgrade flag and
 * resumes at the position saved in preferences. showSlide redraws arrows, tip texts and container
 * margins for the slide at that position. Each control-button tap advances and saves the position,
 * and the final button ends the tour only on the last slide, while updatePageIndicators swaps
 * static dots for Lottie animations as the position grows. The swipe tip uses a transparent
 * overlay, shifted by the tab bar start index, and closes on any tap.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.animation.ViewAnimations;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.tips.TipManager;

import java.util.ArrayList;

public class CoachActivity extends BaseActivity {
    /**
     * Position within slideIds, not a slide id; it is restored from and written back to
     * "KEY_HOME_COACH_POSITION" so an interrupted tour resumes where it stopped.
     */
    private int pageIndex = 0;
    /**
     * Id of the slide on screen (0, 1, 2, 3, 4, 10 or 12); the control button reads it to tell
     * when the swipe slide 10 is being left.
     */
    private int currentSlideId = 0;
    private ArrayList<Integer> slideIds;
    /**
     * Read from the "INTENT_COACH_HOME_TABBAR_START" extra (default 1) and used only by
     * setupSwipeLayout to pick the vertical offset.
     */
    private int tabBarStartIndex;

    /**
     * Builds the tour for coachId 1001. With the upgrade flag unset the ids are [0, 1, 2, 3, 12];
     * with it set they are [0, 10, 3, 4, 12].
     */
    private void showCoachOverlay() {
        setContentView(R.layout.home_coach_overlay);
        slideIds = new ArrayList<>();
        slideIds.add(0);
        // Upgraded installs get the swipe tip instead of the section tips
        if (!AppPreferences.getBoolean("KEY_HOME_COACH_UPGRADE_DETECTED")) {
            slideIds.add(1);
            slideIds.add(2);
        } else {
            slideIds.add(10);
        }
        // Both branches yield five entries, which matches the five pageIndex cases (0 to 4) in
        // updatePageIndicators.
        slideIds.add(3);
        if (AppPreferences.getBoolean("KEY_HOME_COACH_UPGRADE_DETECTED")) {
            slideIds.add(4);
        }
        // Slide 12 is always last, so the final button's check against size() - 1 matches only
        // this slide.
        slideIds.add(12);
        pageIndex = AppPreferences.getInt("KEY_HOME_COACH_POSITION", 0);
        // Passing true lets the first slide shown also replay the margin moves and indicator
        // animations that earlier slides would have made, which matters when the saved position is
        // past 0.
        showSlide(true);
    }

    private void handleCoachAction(int coachId) {
        switch (coachId) {
            case 1001:
                showCoachOverlay();
                return;
            case 1002:
                showTransparentOverlay();
                return;
            default:
                return;
        }
    }

    /**
     * Draws the slide at pageIndex and rebinds both buttons. animate is true only on the first
     * call from showCoachOverlay and false on button navigation, because the container moves made
     * by a previous slide are then already in place.
     */
    private void showSlide(boolean animate) {
        ImageView arrowImage = (ImageView) findViewById(R.id.arrow_image);
        ImageView arrowImageLeft = (ImageView) findViewById(R.id.arrow_image_left);
        ImageView arrowImageRight = (ImageView) findViewById(R.id.arrow_image_right);
        ImageView arrowBottom = (ImageView) findViewById(R.id.arrow_bottom);
        TextView tipContentText = (TextView) findViewById(R.id.tip_content_text);
        TextView tipBottomContentText = (TextView) findViewById(R.id.tip_bottom_content_text);
        TextView tipBottomRightContentText = (TextView) findViewById(R.id.tip_bottom_right_content_text);
        TextView tipContentTextRight = (TextView) findViewById(R.id.tip_content_text_right);
        TextView finalContentText = (TextView) findViewById(R.id.final_content_text);
        RoloButton ctrlButton = (RoloButton) findViewById(R.id.ctrl_button);
        RoloButton finalButton = (RoloButton) findViewById(R.id.final_button);
        // These two texts and the final text are hidden up front because only slides 0, 4 and 12
        // show them, and each slide turns on only what it needs.
        tipContentTextRight.setVisibility(View.GONE);
        tipBottomRightContentText.setVisibility(View.GONE);
        findViewById(R.id.progress_icons).setVisibility(View.VISIBLE);
        finalContentText.setVisibility(View.GONE);
        this.currentSlideId = 0;
        // A saved position beyond the list falls back to slide id 0; for example pageIndex 7 with
        // five slides draws slide 0 while pageIndex stays 7.
        if (this.slideIds.size() > this.pageIndex) {
            this.currentSlideId = this.slideIds.get(this.pageIndex).intValue();
        }
        switch (this.currentSlideId) {
            case 0:
                arrowImageRight.setVisibility(View.VISIBLE);
                arrowImage.setVisibility(View.GONE);
                arrowImageLeft.setVisibility(View.VISIBLE);
                arrowBottom.setVisibility(View.GONE);
                arrowImageRight.setImageResource(R.drawable.section_right);
                arrowImageLeft.setImageResource(R.drawable.section_left);
                tipBottomContentText.setVisibility(View.GONE);
                tipContentText.setVisibility(View.VISIBLE);
                tipContentTextRight.setVisibility(View.VISIBLE);
                tipContentText.setText(ApplicationNekt.getAppContext().getString(R.string.coach_home_slide_0));
                break;
            case 1:
                arrowImageRight.setVisibility(View.GONE);
                arrowImage.setVisibility(View.VISIBLE);
                arrowImageLeft.setVisibility(View.VISIBLE);
                arrowBottom.setVisibility(View.GONE);
                arrowImageLeft.setImageResource(R.drawable.section_left);
                arrowImage.setImageResource(R.drawable.section_center);
                tipBottomContentText.setVisibility(View.GONE);
                tipContentText.setVisibility(View.VISIBLE);
                tipContentText.setText(ApplicationNekt.getAppContext().getString(R.string.coach_home_slide_2));
                animateContainerOffset(getResources().getDimensionPixelSize(R.dimen.contact_new_row_size));
                ViewAnimations.animateProperty("translationX", getResources().getDimensionPixelSize(R.dimen.padding_20), arrowImageLeft);
                ViewAnimations.animateProperty("translationX", getResources().getDimensionPixelSize(R.dimen.padding_40), tipContentText);
                break;
            case 2:
                arrowImageRight.setVisibility(View.GONE);
                arrowImage.setVisibility(View.VISIBLE);
                arrowImageLeft.setVisibility(View.GONE);
                arrowBottom.setVisibility(View.GONE);
                arrowImage.setImageResource(R.drawable.section_center);
                tipBottomContentText.setVisibility(View.GONE);
                tipContentText.setVisibility(View.VISIBLE);
                tipContentText.setText(ApplicationNekt.getAppContext().getString(R.string.coach_home_slide_3));
                // Slide 1 has already pushed the container down when reached by navigation, so the
                // offset is animated here only when the tour opens directly on slide 2.
                if (animate) {
                    animateContainerOffset(getResources().getDimensionPixelSize(R.dimen.contact_new_row_size));
                }
                ViewAnimations.animateProperty("translationX", getResources().getDimensionPixelSize(R.dimen.padding_70), tipContentText);
                break;
            case 3:
                arrowBottom.setVisibility(View.VISIBLE);
                arrowImageRight.setVisibility(View.GONE);
                arrowImage.setVisibility(View.GONE);
                arrowImageLeft.setVisibility(View.GONE);
                arrowBottom.setImageResource(R.drawable.bottom_arrow);
                tipContentText.setVisibility(View.GONE);
                tipBottomContentText.setVisibility(View.VISIBLE);
                tipBottomContentText.setText(ApplicationNekt.getAppContext().getString(R.string.coach_home_slide_4));
                // Lifts the container by the bottom tab height so the downward arrow and text sit
                // above the tab bar.
                moveContainerAboveTabs();
                break;
            case 4:
                arrowBottom.setVisibility(View.VISIBLE);
                arrowImageRight.setVisibility(View.GONE);
                arrowImage.setVisibility(View.GONE);
                arrowImageLeft.setVisibility(View.GONE);
                arrowBottom.setImageResource(R.drawable.bottom_arrow);
                tipContentText.setVisibility(View.GONE);
                tipBottomContentText.setVisibility(View.GONE);
                tipBottomRightContentText.setVisibility(View.VISIBLE);
                tipBottomRightContentText.setText(ApplicationNekt.getAppContext().getString(R.string.coach_home_slide_5));
                // Twice padding_70 shifts the bottom arrow further right than other slides'
                // offsets, toward the tab that the right-aligned bottom text describes.
                ViewAnimations.animateProperty("translationX", getResources().getDimensionPixelSize(R.dimen.padding_70) * 2, arrowBottom);
                // Slide 3 always comes before slide 4 and has already moved the container above
                // the tabs, so the move is repeated only on a fresh start at slide 4.
                if (animate) {
                    moveContainerAboveTabs();
                    break;
                }
                break;
            case 10:
                arrowImageRight.setVisibility(View.GONE);
                arrowImage.setVisibility(View.VISIBLE);
                arrowImageLeft.setVisibility(View.GONE);
                arrowBottom.setVisibility(View.GONE);
                tipBottomContentText.setVisibility(View.GONE);
                arrowImage.setImageResource(R.drawable.swipe_row);
                tipContentText.setVisibility(View.VISIBLE);
                tipContentText.setText(ApplicationNekt.getAppContext().getString(R.string.coach_home_slide_1));
                animateContainerOffset(getResources().getDimensionPixelSize(R.dimen.contact_new_row_size));
                ViewAnimations.animateProperty("translationX", getResources().getDimensionPixelSize(R.dimen.padding_50), tipContentText);
                break;
            // Final slide: the control button is hidden, so the tour can only be ended through the
            // final button.
            case 12:
                arrowImageRight.setVisibility(View.GONE);
                arrowImage.setVisibility(View.GONE);
                arrowImageLeft.setVisibility(View.GONE);
                arrowBottom.setVisibility(View.GONE);
                tipBottomContentText.setVisibility(View.GONE);
                tipContentText.setVisibility(View.GONE);
                ctrlButton.setVisibility(View.GONE);
                finalContentText.setVisibility(View.VISIBLE);
                finalButton.setVisibility(View.VISIBLE);
                break;
        }
        updatePageIndicators(animate);
        // setOnClickListener replaces the listener from the previous call, so re-binding on every
        // slide leaves one handler per button.
        ctrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the swipe slide records the swipe tip as seen, the same flag
                // setupSwipeLayout sets for the standalone tip.
                if (CoachActivity.this.currentSlideId == 10) {
                    AnalyticsTracker.getInstance().trackEvent("intro_tip_swipe_menu");
                    AppPreferences.putBoolean("KEY_HOME_SWIPE_COACH_DONE", true);
                }
                AnalyticsTracker.getInstance().trackEvent("intro_tip_navigate");
                // The pre-increment advances pageIndex and saves the new value in one step before
                // the next slide is drawn; for example leaving position 2 stores 3.
                AppPreferences.putInt("KEY_HOME_COACH_POSITION", ++CoachActivity.this.pageIndex);
                CoachActivity.this.showSlide(false);
            }
        });
        finalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the last position do nothing; on the last one the tour is marked
                // done, TipManager gets event 15, and the upgrade flag is cleared so it no longer
                // changes the slide list.
                if (CoachActivity.this.pageIndex == CoachActivity.this.slideIds.size() - 1) {
                    AnalyticsTracker.getInstance().trackEvent("intro_tip_completed");
                    AppPreferences.putBoolean("KEY_HOME_COACH_DONE", true);
                    TipManager.getInstance().onEvent(15);
                    if (AppPreferences.getBoolean("KEY_HOME_COACH_UPGRADE_DETECTED")) {
                        AppPreferences.remove("KEY_HOME_COACH_UPGRADE_DETECTED");
                    }
                    CoachActivity.this.finish();
                    // Zero animation ids close the overlay without a transition.
                    CoachActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * Handles coachId 1002: shows only the swipe tip, with currentSlideId set to 10 to match the
     * tour's swipe slide.
     */
    private void showTransparentOverlay() {
        setContentView(R.layout.home_coach_overlay_transparent);
        this.currentSlideId = 10;
        setupSwipeLayout();
    }

    /**
     * Animates the container's top margin to offset pixels, pushing the tip content down past the
     * top of the screen.
     */
    private void animateContainerOffset(int offset) {
        ViewAnimations.animateTopMargin((RelativeLayout) findViewById(R.id.container), offset);
    }

    /**
     * Each step of pageIndex hides one more static dot and shows its Lottie counterpart, playing
     * only the newest unless animate is set. For example at 3 with animate true, dots 1 to 3 are
     * hidden and Lottie views 1, 2 and 3 all play; at 0 every dot is static.
     */
    private void updatePageIndicators(boolean animate) {
        ImageView indicator1 = (ImageView) findViewById(R.id.page_indicator_0);
        ImageView indicator2 = (ImageView) findViewById(R.id.page_indicator_1);
        ImageView indicator3 = (ImageView) findViewById(R.id.page_indicator_2);
        ImageView indicator4 = (ImageView) findViewById(R.id.page_indicator_3);
        LottieAnimationView lav1 = (LottieAnimationView) findViewById(R.id.animation_view1);
        LottieAnimationView lav2 = (LottieAnimationView) findViewById(R.id.animation_view2);
        LottieAnimationView lav3 = (LottieAnimationView) findViewById(R.id.animation_view3);
        LottieAnimationView lav4 = (LottieAnimationView) findViewById(R.id.animation_view4);

        // A pageIndex outside 0 to 4 matches no case and leaves the indicators unchanged.
        switch (pageIndex) {
            case 0:
                indicator1.setVisibility(View.VISIBLE);
                indicator2.setVisibility(View.VISIBLE);
                indicator3.setVisibility(View.VISIBLE);
                indicator4.setVisibility(View.VISIBLE);

                lav1.setVisibility(View.INVISIBLE);
                lav2.setVisibility(View.INVISIBLE);
                lav3.setVisibility(View.INVISIBLE);
                lav4.setVisibility(View.INVISIBLE);
                break;
            case 1:
                indicator1.setVisibility(View.INVISIBLE);
                indicator2.setVisibility(View.VISIBLE);
                indicator3.setVisibility(View.VISIBLE);
                indicator4.setVisibility(View.VISIBLE);

                lav1.setVisibility(View.VISIBLE);
                lav2.setVisibility(View.INVISIBLE);
                lav3.setVisibility(View.INVISIBLE);
                lav4.setVisibility(View.INVISIBLE);

                lav1.playAnimation();
                break;
            case 2:
                indicator1.setVisibility(View.INVISIBLE);
                indicator2.setVisibility(View.INVISIBLE);
                indicator3.setVisibility(View.VISIBLE);
                indicator4.setVisibility(View.VISIBLE);

                lav1.setVisibility(View.VISIBLE);
                lav2.setVisibility(View.VISIBLE);
                lav3.setVisibility(View.INVISIBLE);
                lav4.setVisibility(View.INVISIBLE);

                lav2.playAnimation();
                if (animate) {
                    lav1.playAnimation();
                }
                break;
            case 3:
                indicator1.setVisibility(View.INVISIBLE);
                indicator2.setVisibility(View.INVISIBLE);
                indicator3.setVisibility(View.INVISIBLE);
                indicator4.setVisibility(View.VISIBLE);

                lav1.setVisibility(View.VISIBLE);
                lav2.setVisibility(View.VISIBLE);
                lav3.setVisibility(View.VISIBLE);
                lav4.setVisibility(View.INVISIBLE);

                lav3.playAnimation();
                if (animate) {
                    lav1.playAnimation();
                    lav2.playAnimation();
                }
                break;
            case 4:
                indicator1.setVisibility(View.INVISIBLE);
                indicator2.setVisibility(View.INVISIBLE);
                indicator3.setVisibility(View.INVISIBLE);
                indicator4.setVisibility(View.INVISIBLE);

                lav1.setVisibility(View.VISIBLE);
                lav2.setVisibility(View.VISIBLE);
                lav3.setVisibility(View.VISIBLE);
                lav4.setVisibility(View.VISIBLE);

                lav4.playAnimation();
                if (animate) {
                    lav1.playAnimation();
                    lav2.playAnimation();
                    lav3.playAnimation();
                }
                break;
        }
    }

    /**
     * Places the swipe tip below the header. A start index of 2 or less, including the default 1,
     * uses one action bar height; a larger index uses the action bar height plus two contact rows,
     * so with 3 the layout drops by both.
     */
    private void setupSwipeLayout() {
        int offset;
        int bottomTabHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height) + (getResources().getDimensionPixelSize(R.dimen.contact_new_row_size) * 2);
        if (this.tabBarStartIndex <= 2) {
            offset = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        } else {
            offset = bottomTabHeight;
        }
        ViewAnimations.animateProperty("translationY", offset, findViewById(R.id.swipe_layout));
        // A tap anywhere on the root layout dismisses the tip.
        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("intro_tip_swipe_menu");
                CoachActivity.this.finish();
                CoachActivity.this.overridePendingTransition(0, 0);
            }
        });
        // Written when the tip is set up rather than on tap, so the tip counts as seen even if the
        // activity is left another way.
        AppPreferences.putBoolean("KEY_HOME_SWIPE_COACH_DONE", true);
    }

    /**
     * Animates the container's bottom margin to the bottom tab height.
     */
    private void moveContainerAboveTabs() {
        ViewAnimations.animateBottomMargin((RelativeLayout) findViewById(R.id.container), getResources().getDimensionPixelSize(R.dimen.bottom_tab_height));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras give -1, which handleCoachAction ignores, so no layout is set for it.
        int coachId = intent.getIntExtra("coachId", -1);
        this.tabBarStartIndex = getIntent().getIntExtra("INTENT_COACH_HOME_TABBAR_START", 1);
        handleCoachAction(coachId);
    }
}
