/*
 * Shows groups of possible duplicate contacts in an expandable list that is loaded on a background
 * task, and lets the user switch to a card-style view. onCreate builds the toolbar, list, footer
 * and adapter, then calls onRefresh. The onRefresh callback hands the new groups to the adapter
 * and calls updateEmptyState, which shows either the list or the empty message. onStart2 reloads
 * only while no groups are held. The activity listens to the contact cache only between onResume
 * and onPause, and only one group stays expanded at a time.
 */
package com.velsalin.rolo.ui.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.ui.support.DuplicatesAdapter;
import com.velsalin.rolo.util.Utilities;

import java.util.LinkedHashMap;

public class ActivityReviewDuplicates extends SyncResultActivity implements LifecycleListener {

    private Toolbar toolbar;
    public ExpandableListView groupList;
    private DuplicatesAdapter adapter;
    private int duplicateCount;
    /**
     * Starts as an empty map rather than null, so the adapter built in onCreate and the size
     * checks in onStart2 and updateEmptyState have a map before the first load finishes. onRefresh
     * replaces this reference rather than filling the existing map.
     */
    private LinkedHashMap<String, ContactItem> duplicateGroups = new LinkedHashMap<>();
    /**
     * Index of the last expanded group, or -1 before any group has been expanded.
     */
    public int expandedGroup = -1;
    /**
     * Passed unchanged as the argument of the load task; nothing in this class changes it from 0.
     */
    private int mergeMode = 0;
    private View footerView;

    /**
     * Loads the duplicate groups off the main thread. The task gets this activity, the callback,
     * the mode and request code 129, and it runs on the shared thread pool rather than the default
     * serial AsyncTask executor.
     */
    private void onRefresh() {
        ValueCallback loadCallback = new ValueCallback() {
            @Override
            public void onResult(Object result, int requestCode) {
                // A null result leaves the current groups and the on-screen state untouched.
                if (result != null) {
                    // The result is cast without a check, so the task for code 129 must deliver a
                    // LinkedHashMap keyed by String.
                    duplicateGroups = (LinkedHashMap<String, ContactItem>) result;
                    duplicateCount = duplicateGroups.size();
                    // The adapter is given the new map because the field now points to a different
                    // object than the one passed to the adapter's constructor.
                    adapter.setGroups(duplicateGroups);
                    adapter.notifyDataSetChanged();
                    if (duplicateGroups.size() == duplicateCount) {
                        groupList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                        hideFooter();
                    } else {
                        groupList.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    }
                    // With no groups loaded, the adapter is told to mark the duplicates as viewed.
                    if (duplicateCount == 0) {
                        Utilities.log(5, "No duplicates from db. Set merge boast as viewed.");
                        adapter.markDuplicatesViewed();
                    }
                    updateEmptyState();
                }
            }
        };
        BackgroundTask loadTask = new BackgroundTask(this, loadCallback, Integer.valueOf(mergeMode), 129);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows either the list or the empty-message layout, based on the current group count. The
     * empty image is looked up through the theme's icon table each time the empty state is shown.
     */
    private void updateEmptyState() {
        if (duplicateGroups.size() == 0) {
            groupList.setVisibility(View.GONE);
            findViewById(R.id.empty_message_layout).setVisibility(View.VISIBLE);
            ImageView emptyViewImage = (ImageView) findViewById(R.id.empty_view_image);
            emptyViewImage.setImageResource(ThemeIconResources.getInstance().getIconIds(46)[0]);
        } else {
            groupList.setVisibility(View.VISIBLE);
            findViewById(R.id.empty_message_layout).setVisibility(View.GONE);
        }
    }

    private void hideFooter() {
        groupList.removeFooterView(footerView);
    }

    /**
     * Shows an indeterminate progress bar over the screen. The click listener does nothing, but it
     * makes the overlay take taps so the views under it do not react while it is visible.
     */
    public void showProgressOverlay() {
        RelativeLayout scroller = (RelativeLayout) findViewById(R.id.save_contact_progress_overlay);
        ProgressBar mainProgBar = (ProgressBar) findViewById(R.id.save_contact_progressBar);
        scroller.setVisibility(View.VISIBLE);
        mainProgBar.setVisibility(View.VISIBLE);
        mainProgBar.setIndeterminate(true);
        scroller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.log(1, "Ignore touch on progress overlay");
            }
        });
    }

    /**
     * Reverses showProgressOverlay by hiding the overlay and the bar. It then re-checks the empty
     * state so the list or the empty message matches the current groups.
     */
    public void isInstallIdPopupShown() {
        RelativeLayout scroller = (RelativeLayout) findViewById(R.id.save_contact_progress_overlay);
        ProgressBar mainProgBar = (ProgressBar) findViewById(R.id.save_contact_progressBar);
        scroller.setVisibility(View.INVISIBLE);
        mainProgBar.setVisibility(View.INVISIBLE);
        updateEmptyState();
    }

    @Override
    public void onStart2() {
        super.onStart2();
        // Reloads only when nothing has been loaded yet or the last load returned no groups.
        // Returning to a filled list therefore keeps its groups and its expanded state.
        if (duplicateGroups == null || duplicateGroups.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_auto_merge);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.review_duplicates));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));

        // The footer is added before setAdapter, which older platform versions require for list
        // footers. onRefresh removes it once groups arrive.
        footerView = View.inflate(this, R.layout.loading_layout, null);
        groupList = (ExpandableListView) findViewById(R.id.auto_merge_exp_list_view);
        groupList.addFooterView(footerView);
        groupList.setDividerHeight(0);
        groupList.setGroupIndicator(null);
        groupList.setChildIndicator(null);

        groupList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int nextGroup) {
                // Collapses the previously expanded group when a different one opens. For example,
                // with group 2 open, expanding group 5 collapses 2 and stores 5, while expanding 2
                // again collapses nothing.
                if (expandedGroup != -1 && nextGroup != expandedGroup) {
                    groupList.collapseGroup(expandedGroup);
                }
                expandedGroup = nextGroup;
            }
        });

        adapter = new DuplicatesAdapter(this, duplicateGroups);
        groupList.setAdapter(adapter);

        // Loading starts here and may start again in onStart2 if it has not produced any groups by
        // then.
        onRefresh();
        ApplicationNekt.isPaused = true;

        AnalyticsTracker.getInstance().trackEventStub("Merge duplicates");
        AnalyticsTracker.getInstance().trackEvent("merge_results_viewed");

        /***********************************************************
         * clear the merge notification once merge results
         * are viewed
         **********************************************************/
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_merge_view, menu);
        MenuItem switchMenu = menu.findItem(R.id.menu_list_switch);
        switchMenu.setIcon(R.drawable.grid_view);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Opens the card view and finishes this list, so pressing back does not return to it.
            case R.id.menu_list_switch: {
                AnalyticsTracker.getInstance().trackEvent("merge_card_action_switch_to_card_view");
                Intent cardView = new Intent(this, ActivityMergeAnimation.class);
                startActivity(cardView);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so the cache holds this activity as a listener only
        // while it is in the foreground.
        ContactCache.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ContactCache.getInstance().addListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
