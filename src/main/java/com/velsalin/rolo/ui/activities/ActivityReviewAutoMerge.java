package com.velsalin.rolo.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.ReviewItemAdapter;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists the contacts automerge joined, each with the contacts merged into it, so the user can
 * verify a merge or undo it.
 */
public class ActivityReviewAutoMerge extends SyncResultActivity {

    public ExpandableListView listView;
    public int expandedGroup = -1;
    private ReviewItemAdapter adapter;
    private ArrayList<ContactItem> mergedGroups = new ArrayList<>();

    /** Loads the merged contacts again (task 129 in mode 1: the merges automerge made). */
    public void onRefresh() {
        new BackgroundTask(this, new ValueCallback() {
            @Override
            public void onResult(Object result, int requestCode) {
                if (result != null) {
                    mergedGroups.clear();
                    mergedGroups.addAll(((LinkedHashMap<String, ContactItem>) result).values());
                    adapter.notifyDataSetChanged();
                }
                isInstallIdPopupShown();
            }
        }, Integer.valueOf(1), 129).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Shows the progress overlay while a merge is undone; touches on it are ignored. */
    public void onReload() {
        RelativeLayout overlay = (RelativeLayout) findViewById(R.id.save_contact_progress_overlay);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.save_contact_progressBar);
        overlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.log(1, "Ignore touch on progress overlay");
            }
        });
    }

    /** Hides the progress overlay and shows the list, or the empty message when nothing is left. */
    public void isInstallIdPopupShown() {
        findViewById(R.id.save_contact_progress_overlay).setVisibility(View.INVISIBLE);
        findViewById(R.id.save_contact_progressBar).setVisibility(View.INVISIBLE);
        boolean empty = mergedGroups.isEmpty();
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty_message_layout).setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_auto_merge);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.review_auto_merge));
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView = (ExpandableListView) findViewById(R.id.auto_merge_exp_list_view);
        listView.setGroupIndicator(null);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (expandedGroup != -1 && groupPosition != expandedGroup) {
                    listView.collapseGroup(expandedGroup);
                }
                expandedGroup = groupPosition;
            }
        });
        adapter = new ReviewItemAdapter(this, mergedGroups);
        listView.setAdapter(adapter);

        onReload();
        onRefresh();
    }
}
