/*
 * Lists the user's in-app notifications in a RecyclerView and, when opened from a notification,
 * scrolls to the matching entry. Loading runs off the main thread through BackgroundTask jobs.
 * Each job reports back through resultCallback, which forwards to onTaskResult keyed by task id.
 * onCreate must build resultCallback and the adapter before onResume starts a refresh, because the
 * tasks and the result handling both use them. The spacing decoration is attached in onResume and
 * detached in onStop.
 */
package com.velsalin.rolo.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.themes.customviews.RoloToolBar;
import com.velsalin.rolo.ui.support.NotificationAdapter;
import com.velsalin.rolo.ui.support.NotificationPayload;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityNotifications extends AppCompatActivity {
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private SpacingItemDecoration spacingDecoration;
    private ValueCallback resultCallback;
    /**
     * Holds only the id of the notification the activity was opened for. onTaskResult looks it up
     * in the loaded list with indexOf, which compares through NotificationPayload.equals.
     */
    private NotificationPayload selectedNotification;

    /**
     * Runs in onCreate before resultCallback exists. A missing "from_notification" extra gives the
     * id -1, but a payload is still created, so selectedNotification is non-null whenever there is
     * an intent. Each such open is also counted as an analytics click event.
     */
    private void handleIntent() {
        if (getIntent() != null) {
            long notificationId = getIntent().getLongExtra("from_notification", -1L);
            selectedNotification = new NotificationPayload();
            selectedNotification.setId(notificationId);
            Utilities.log(5, "Received notification id - " + notificationId);
            getIntent().getStringExtra("actionId");
            AnalyticsTracker.getInstance().trackEvent("clevertap_click");
        } 
    }

    /**
     * Task id 828 asks for the full list, and its result comes back to the 828 case in
     * onTaskResult.
     */
    private void fetchNotifications() {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), resultCallback, null, 828);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showEmptyMessage(){
        recyclerView.setVisibility(View.GONE);
        findViewById(R.id.empty_message_layout).setVisibility(View.VISIBLE);
    }

    private void hideEmptyMessage(){
        recyclerView.setVisibility(View.VISIBLE);
        findViewById(R.id.empty_message_layout).setVisibility(View.GONE);
    }

    /**
     * Called from every onResume, so the list and the count reload each time the screen returns to
     * the foreground.
     */
    public void refreshNotifications() {
        fetchNotifications();
        loadNotificationCount();
    }

    /**
     * Passes 130 and the id as task parameters with task id 827. onTaskResult has no 827 case, so
     * its result does not change this screen.
     */
    public void loadNotificationById(long id) {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), resultCallback, 130, id, 827);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressWarnings("unchecked")
    public void onTaskResult(Object result, int taskId) {
        switch (taskId) {
            case 828: {
                if (result == null) break;
                else {
                    // For id 828 the task must return an ArrayList of payloads; any other type
                    // throws a ClassCastException here.
                    ArrayList<NotificationPayload> notifications = (ArrayList<NotificationPayload>) result;
                    adapter.setNotifications(notifications);
                    adapter.notifyDataSetChanged();
                    if (notifications.size() > 0) {
                        if (selectedNotification != null) {
                            int notificationPosition = notifications.indexOf(selectedNotification);
                            Utilities.log(5, "Received notification index - " + notificationPosition);
                            // Position 0 and the -1 that indexOf returns for a missing entry both
                            // skip scrolling. For example, with 5 items and the entry at index 3,
                            // the list scrolls to 3.
                            if (notificationPosition > 0 && notifications.size() > notificationPosition) {
                                recyclerView.smoothScrollToPosition(notificationPosition);
                            }
                        }
                        hideEmptyMessage();
                    } else {
                        showEmptyMessage();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Task id 831; its result has no case in onTaskResult.
     */
    public void loadNotificationCount() {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), resultCallback, null, 831);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place when the window and views
        // are created.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        RoloToolBar toolBar = (RoloToolBar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationIcon(R.drawable.actionbar_back);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNotifications.this.onBackPressed();
            }
        });
        handleIntent();
        // Created after handleIntent but before onResume, which is the first place a task using it
        // is started.
        resultCallback = new ValueCallback() {
            @Override
            public void onResult(Object value, int taskId) {
                onTaskResult(value, taskId);
            }
        };
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ActivityNotifications.this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NotificationAdapter(ActivityNotifications.this);
        recyclerView.setAdapter(adapter);
        // Built once here, but attached only in onResume and detached in onStop.
        spacingDecoration = new SpacingItemDecoration((int) getResources().getDimension(R.dimen.low_margin), 0, (int) getResources().getDimension(R.dimen.med_margin));
        // With no item animator, notifyDataSetChanged replaces the rows without change animations.
        recyclerView.setItemAnimator(null);
        RoloTextView emptyMessage = (RoloTextView) findViewById(R.id.message);
        emptyMessage.setText(getString(R.string.notification_empty_message));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onStop, so a stop followed by a restart does not add the
        // decoration a second time.
        recyclerView.addItemDecoration(spacingDecoration);
        refreshNotifications();
    }

    @Override
    protected void onStop() {
        super.onStop();
        recyclerView.removeItemDecoration(spacingDecoration);
    }
}
