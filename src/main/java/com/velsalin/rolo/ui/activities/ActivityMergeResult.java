/*
 * Shows how many contacts remain after a merge, reading three counts that other screens store in
 * AppPreferences and drawing them as two bars with a summary message. The "reduce more" button
 * opens ActivityMergeAnimation only when further reduction is possible, and the review button
 * always opens ActivityReviewAutoMerge. While the screen is in the foreground it is registered
 * with the ContactCache singleton, and the cache's onStop2 and onComplete callbacks redraw it on
 * the UI thread.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.util.Utilities;

public class ActivityMergeResult extends AppCompatActivity implements LifecycleListener{

    /**
     * Looked up once in onCreate so that each later updateResultViews call can rebind their
     * enabled state and listeners.
     */
    RoloButton reduceMoreButton, reviewMergeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so that the inflated
        // views pick up its attributes.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setTitleTextColor(Utilities.getColor(R.color.white));
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        reduceMoreButton = (RoloButton) findViewById(R.id.reduce_more_button);
        reviewMergeButton = (RoloButton) findViewById(R.id.review_merge_button);
        // This first draw covers the case where onResume is not reached, for example when the
        // activity finishes at once; onResume draws again anyway.
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContactCache.getInstance().addListener(this);
        // Redraws on every return to the screen, so counts saved while another activity was on
        // top, such as the merge animation, are shown.
        refreshUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters in onStop, which is paired with the registration in onResume.
        ContactCache.getInstance().removeListener(this);
    }

    private void launchReviewAutoMerge() {
        startActivity(new Intent(ActivityMergeResult.this, ActivityReviewAutoMerge.class));
    }

    private void launchMergeAnimation() {
        startActivity(new Intent(ActivityMergeResult.this, ActivityMergeAnimation.class));
    }

    private void refreshUi() {
        updateResultViews();
    }

    /**
     * Reads the counts on each call rather than caching them, so each refresh reflects the latest
     * stored values.
     */
    private void updateResultViews() {
        int totalCtcCount = AppPreferences.getInt("total_ctc_count");
        int totalRawCtcCount = AppPreferences.getInt("total_raw_ctc_count");
        int optimizeCtcCount = AppPreferences.getInt("optimize_ctc_count");

        // When optimize_ctc_count does not exceed total_ctc_count it is replaced by their
        // difference. For example, total 100 and optimize 80 gives 20. A larger stored value is
        // used unchanged.
        if(optimizeCtcCount <= totalCtcCount)
            optimizeCtcCount = totalCtcCount - optimizeCtcCount;

        RoloTextView graphItemOne = (RoloTextView) findViewById(R.id.graph_item_one);
        RoloTextView graphItemTwo = (RoloTextView) findViewById(R.id.graph_item_two);
        View graphItemBarOne = findViewById(R.id.graph_item_bar_one);
        View graphItemBarTwo = findViewById(R.id.graph_item_bar_two);

        graphItemOne.setText(String.valueOf(totalRawCtcCount));
        graphItemTwo.setText(String.valueOf(totalCtcCount));

        // Both bars share the theme's colorAccent and are told apart only by alpha: the raw-count
        // bar is at half opacity and the current-count bar is fully opaque.
        int color = ThemeColorResolver.getInstance().resolveColor("colorAccent", graphItemBarOne.getContext().getTheme());

        graphItemBarOne.setBackgroundColor(color);
        graphItemBarOne.setAlpha(0.5f);
        graphItemBarTwo.setBackgroundColor(color);
        graphItemBarTwo.setAlpha(1f);
        LinearLayout.LayoutParams lp2;
        // Converts 12 dp to pixels. For example, a density of 2.0 gives 24.0, which becomes 24 px.
        float pxFloat = (float)12 * ApplicationNekt.getAppContext().getResources().getDisplayMetrics().density;
        int px = (int)(pxFloat + 0.5f); // 0.5f is Math.round() - without actually calling it

        // The width is 0 and the weight is the ratio of current to raw contacts, so the
        // LinearLayout parent sizes this bar by that ratio. For example, 80 of 100 gives a weight
        // of 0.8.
        lp2 = new LinearLayout.LayoutParams(0, px, ((float)totalCtcCount) / totalRawCtcCount);
        graphItemBarTwo.setLayoutParams(lp2);
        String message = getString(R.string.duplicate_result_text, optimizeCtcCount);
        // A count of 0 swaps in the no-duplicates text instead of the formatted count message.
        if(optimizeCtcCount == 0)
            message = getString(R.string.no_duplicate_result);
        Spanned messageSpans = null;
        // The one-argument Html.fromHtml is deprecated from API 24 (N), so the version check picks
        // the form that takes a flags argument on newer devices.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            messageSpans = Html.fromHtml(message);
        else
            messageSpans = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        RoloTextView bottomText = (RoloTextView)findViewById(R.id.bottomText);
        bottomText.setText(messageSpans);

        // Further reduction is offered only for a positive count. Otherwise the button is disabled
        // and dimmed to 0.3 alpha, and any listener set by an earlier refresh stays attached but
        // cannot fire.
        if(optimizeCtcCount > 0) {
            reduceMoreButton.setEnabled(true);
            reduceMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchMergeAnimation();
                }
            });
            reduceMoreButton.setAlpha(1.0f);
        } else {
            reduceMoreButton.setEnabled(false);
            reduceMoreButton.setAlpha(0.3f);
        }

        reviewMergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchReviewAutoMerge();
            }
        });
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {
        // ContactCache callbacks are not tied to a thread here. runOnUiThread runs refreshUi at
        // once when already on the UI thread and otherwise posts it, so the view updates happen on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                refreshUi();
            }
        });
    }

    @Override
    public void onError(String err) {

    }

    @Override
    public void onComplete() {
        // Redraws once the cache reports completion, when the stored counts may have changed, for
        // the same threading reason as onStop2.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                refreshUi();
            }
        });
    }
}
