package com.velsalin.rolo.coachmarks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.views.CustomViewPager;
import com.velsalin.rolo.util.Utilities;

/**
 * A controller class to manage the coachmarks
 */
public class CoachMarkController {

    private CustomViewPager pager;
    private View rootView;
    private TextView skipButton, okayButton;
    private ImageView nextButton, prevButton;
    /**
     * Cleared after its first call, so a second dismiss() does not notify again.
     */
    private DismissListener dismissListener;

    private FrameLayout container;
    private int[] coachMarkTypes;
    private int currentPage = 0;


    /**
     * Detach the coach mark from the view holder and call the dismiss listener
     */
    public void dismiss() {
        // Types are saved as completed only once the intro page flag is 1.
        if (SettingsDao.getInstance().getInt("is_intro_page_shown") == 1) {
            Utilities.saveCompletedCoachMarks(coachMarkTypes);
        }
        detachView();
        if (dismissListener != null) {
            dismissListener.onDismiss();
            dismissListener = null;
        }
        // Drops listeners, the adapter and the transformer so the detached views hold no
        // references back.
        if (nextButton != null) nextButton.setOnClickListener(null);
        if (okayButton != null) okayButton.setOnClickListener(null);
        if (skipButton != null) skipButton.setOnClickListener(null);
        if (prevButton != null) prevButton.setOnClickListener(null);
        if (rootView != null) rootView.setOnClickListener(null);

        if (pager != null) pager.setAdapter(null);
        if (pager != null) pager.setPageTransformer(false, null);
        if (pager != null) pager.setOnPageChangeListener(null);
        Utilities.log(5, "================ Completed onboarding ");
        if(AppPreferences.getBoolean3("displayMergeBoastViewPending")){
            Utilities.log(5, "==== Merge boast is pending ");
            NotificationBuilder.getInstance().showPendingMergeNotification(ApplicationNekt.getAppContext());
            AppPreferences.remove("displayMergeBoastViewPending");
        }
    }

    /**
     * Launches an view to display coachmarks by taking the array of coach marks identifiers.
     * <p/>
     * The activity is started for a result with the given request code.
     *
     * @param context    context used to build the intent
     * @param activity   the calling activity
     * @param steps      the array of coach mark types
     * @param reqCode    requestCode for starting activity
     */
    public void launch(Context context, Activity activity, int[] steps, int reqCode) {

        Intent intent = new Intent(context, ActivityCoachMark.class);
        intent.putExtra("COACH_MARKS_TYPE", steps);
        activity.startActivityForResult(intent, reqCode);
        // No enter animation; the activity fades its own root in over 500 ms.
        activity.overridePendingTransition(0, R.anim.activity_fade_out);

    }

    public void detachView() {
        // The global flag is cleared even when nothing is attached to remove.
        ApplicationNekt.isInitialized = false;
        if (container != null && rootView != null) {
            container.removeView(rootView);
        }
    }
}
