/*
 * Lists scheduled messages in a RecyclerView and offers a floating button that opens the message
 * composer. Loading runs as a BackgroundTask with task action 256. Its result comes back through
 * taskCallback into handleResult, which turns it into adapter items with a leading marker entry. A
 * launch from a notification carrying both expected extras first starts task action 258, and that
 * task's completion triggers a fresh load. The fetchInProgress flag is shared by both task starts,
 * so no load is queued while either task is still running.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.OrgScheduleSmsAdapter;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class OrgScheduleSmsActivity extends SyncResultActivity {

    RecyclerView recyclerView;
    OrgScheduleSmsAdapter adapter;
    FloatingActionButton composerButton;
    LinearLayoutManager layoutManager;
    private ValueCallback taskCallback;
    private ArrayList<ContactRecord2> scheduledList = null;
    /**
     * Set whenever a background task is started here and cleared when any result arrives; while it
     * is true, fetchScheduledSms does nothing.
     */
    boolean fetchInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so that the views inflated below use
        // the chosen theme.
        ThemeHelper.applyActivityTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_schedule_sms);

        // Routes the result of each task started in this activity back to handleResult.
        taskCallback = new ValueCallback() {
            @Override
            public void onResult(Object object, int taskActionId) {
                handleResult(object, taskActionId);
            }
        };

        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(ApplicationNekt.getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrgScheduleSmsAdapter(this);
        recyclerView.setAdapter(adapter);

        composerButton = (FloatingActionButton) findViewById(R.id.fab_composer);
        composerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComposer();
            }
        });

        // Both extras must match. When they do, the marking task starts first and sets
        // fetchInProgress, so the fetchScheduledSms call below returns at once and the list is
        // loaded only when the 258 result arrives.
        if(getIntent().getIntExtra("from_notification", -1) == 222
                && getIntent().getIntExtra("mark_as_notified", -1) == 1008) {
            markScheduledViewed();
        }

        fetchScheduledSms();
    }

    @Override
    public void onResume(){
        // Returning to this screen reloads the list; the call is skipped while an earlier task is
        // still running.
        fetchScheduledSms();
        super.onResume();
    }

    /* Called with the result of a background task */
    public void handleResult(Object resultObject, int taskActionId) {
        // Cleared before the switch, so any result, whatever its task id, allows the next fetch.
        fetchInProgress = false;
        switch (taskActionId) {
            case 256:
                // The 256 task's result is taken as a list of ContactRecord2; a null result leaves
                // buildAdapterItems with only the leading marker.
                scheduledList = (ArrayList<ContactRecord2>)resultObject;
                if(adapter != null) {
                    adapter.setItems(buildAdapterItems());
                    adapter.notifyDataSetChanged();
                }
                break;

            case 258:
                if ((Boolean) resultObject) {
                    Utilities.log(5, "Notification : All scheduled Sms set as viewed. ");
                }
                // The list is reloaded whatever the marking task reported, so the screen reflects
                // the new viewed state.
                fetchScheduledSms();
                break;
        }
    }

    private void fetchScheduledSms() {
        if(fetchInProgress) return;
        new BackgroundTask(OrgScheduleSmsActivity.this, taskCallback,
                null, 256).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        // Set after the task is queued; the result is delivered on the main thread, so it cannot
        // clear the flag before this line runs.
        fetchInProgress =true;
    }

    private void markScheduledViewed(){
        new BackgroundTask(OrgScheduleSmsActivity.this, taskCallback,
                null, 258).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        // Shares the fetch flag, so loads requested while marking runs are dropped; the reload in
        // handleResult makes up for them.
        fetchInProgress =true;
    }
    private void openComposer(){
        Intent intent = new Intent(this,ActivityMessageThread.class);
        intent.putExtra("sms_composer_view", true);
        startActivity(intent);
    }

    /**
     * Adds the scheduled records in order, then inserts the Integer 200 at index 0 as the
     * adapter's first item. For example, two records give [200, r1, r2], and a null or empty list
     * gives just [200].
     */
    private ArrayList<Object> buildAdapterItems() {

        ArrayList<Object> mList = new ArrayList<Object>();

        if(scheduledList != null && scheduledList.size() > 0){
            mList.addAll(scheduledList);
        }

        mList.add(0, 200);

        return mList;
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
