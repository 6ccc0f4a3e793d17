/*
 * Pages recent log entries for the selected bubble into a FeedAdapter2. It adds placeholder rows
 * when PermissionManager checks 130 or 131 fail. loadNextPage sends a SessionStats query as
 * BackgroundTask 78, holding the bubble's number, its photo URI and fields from the last real
 * entry. loadCallback appends each page. A page shorter than 15 entries sets the adapter's
 * loadingDone, which stops the idle-scroll listener from asking for more. Permission results 130
 * and 131 rebuild the placeholders, and request 123 opens SIM selection for a call.
 */
package com.velsalin.rolo.roloscope;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ActionCallback;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.SessionStats;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.support.FeedAdapter2;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class RecentLogsFragment extends Fragment implements ActionCallback {

    private View container;
    private RecyclerView logsRecycler;

    private BackgroundTask loadTask;
    private boolean loading = false;
    private FeedAdapter2 adapter;

    private RelativeLayout hintLayout;

    /**
     * Acts only on request id 78. Results that arrive after the fragment is hidden or detached are
     * dropped.
     */
    private ValueCallback loadCallback = new ValueCallback() {
        @Override
        public void onResult(Object result, int listId) {
            cancelLoad();
            loading = false;
            switch (listId) {
                case 78:
                    ArrayList<ListEntry> items = (ArrayList<ListEntry>) result;
                    if(isVisible() && getActivity() != null) {
                        // A short page is taken as the last one. Example: a page of 15 keeps
                        // paging, while a page of 9 sets loadingDone.
                        if (items.size() < 15) {
                            adapter.loadingDone = true;
                        }
                        showList();
                        // Appended after the rows already present, including placeholder rows
                        // added before this page arrived.
                        adapter.getFeedItems().addAll(items);
                        adapter.notifyDataSetChanged();
                        updateEmptyState(adapter.getFeedItems().size());
                        // Overscroll is allowed only once paging is done.
                        if (adapter.loadingDone) {
                            logsRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                        } else {
                            logsRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The count includes placeholder rows. The hint therefore replaces the list only when there
     * are no entries and no placeholders, and only while the check for 130 passes.
     */
    private void updateEmptyState(int numItems) {
        if (numItems == 0) {
            if (PermissionManager.getInstance().hasPermissionsFor(130)
                    && PermissionManager.getInstance().hasPermissionsFor(130)) {
                container.setVisibility(View.GONE);
                hintLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the list and the done flag, asks for the first page, then re-adds placeholders for
     * missing permissions. Does nothing while the fragment is not visible.
     */
    private void reloadList() {
        if (isVisible()) {
            ArrayList<ListEntry> items = new ArrayList<ListEntry>(0);
            adapter.setFeedItems(items);
            adapter.notifyDataSetChanged();
            adapter.loadingDone = false;
            loadNextPage();
            addPlaceholderRows();
        }
    }

    private void showList() {
        container.setVisibility(View.VISIBLE);
        hintLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the query for the page after the last real entry. Trailing placeholder rows are
     * skipped so their fields never go into the query.
     */
    private void loadNextPage() {
        if (loading)
            return;
        loading = true;
        RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();
        SessionStats stats = new SessionStats();
        stats.setLabel(bubble.getNormalizedNumber());
        stats.setDetail(bubble.getPhotoUri());


        if (adapter.getFeedItems().size() > 0) {
            int last = adapter.getFeedItems().size() - 1;
            ListEntry entry = adapter.getFeedItems().get(last);
            // Walks back past placeholder rows. Example: [A, B, p130, p131] starts at index 3 and
            // steps to 2 and then 1, stopping at B.
            while (last > 0 && (entry.getPosition() == 130 || entry.getPosition() == 131)) {
                entry = adapter.getFeedItems().get(--last);
            }
            // Continue paging from the last loaded entry
            if (entry.getPosition() != 130 && entry.getPosition() != 131) {
                // With only placeholder rows, such as [p130, p131], the loop stops at index 0 on a
                // placeholder. This branch is then skipped and the query carries no start time.
                stats.setStartTime(entry.getTimestamp());
                stats.setDuration(entry.getDuration());
                stats.setEventCount(entry.getPosition());
            }
        }

        // Uses the activity as the context and runs on AsyncTask's shared thread pool.
        loadTask = new BackgroundTask(getActivity(), loadCallback, stats, 78);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Shows placeholders for missing permissions.
     */
    private void addPlaceholderRows() {
        // A placeholder is a plain ListEntry whose position holds the permission check number.
        // loadNextPage and onRequestPermissionsResult recognise placeholders by that value.
        if (!PermissionManager.getInstance().hasPermissionsFor(130)) {
            ListEntry entry = new ListEntry();
            entry.setPosition(130);
            adapter.getFeedItems().add(entry);
        }

        if (!PermissionManager.getInstance().hasPermissionsFor(131)) {
            ListEntry entry = new ListEntry();
            entry.setPosition(131);
            adapter.getFeedItems().add(entry);
        }

        // Notifies even when no row was added, which also redraws rows changed by the caller.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads after an action completes. The analytics event is sent only while the fragment is
     * visible.
     */
    @Override
    public void onSuccess() {
        reloadList();
        if (isVisible())
            AnalyticsTracker.getInstance().trackEventStub("Roloscope - Recent");
    }

    @Override
    public void onFailure() {

    }

    public void clearScrollListeners() {
        if (logsRecycler != null)
            logsRecycler.clearOnScrollListeners();
    }

    /**
     * Flags the pending task as cancelled and forgets it, so loadNextPage may run again. Acts only
     * while the fragment is visible.
     */
    public void cancelLoad() {
        if (isVisible()) {
            if (loadTask != null) {
                loadTask.cancelled = true;
            }
            loadTask = null;
            loading = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ro_logs_fragment, container, false);

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result is logged before any branch runs.
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, getActivity());

        switch (requestCode) {
            case 123:
                // SIM selection opens only if the first requested permission was granted, using
                // the name stored on the adapter.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utilities.showSimSelectionForCall(getActivity(), adapter.selectedName, null);
                }
                break;

            case 131:
                // Add the placeholder row!
            case 130:
                // Reached for both 131 and 130. Walks backwards so each removal does not shift
                // entries not yet visited. Example: granting 131 while both placeholders are
                // present removes both rows, then re-adds only the 130 row.
                for (int i = adapter.getFeedItems().size() - 1; i >= 0; i--) {
                    int pos = adapter.getFeedItems().get(i).getPosition();
                    if (pos == 130 || pos == 131) {
                        adapter.getFeedItems().remove(i);
                    }
                }
                addPlaceholderRows();
                break;

            default:
                // Every other request code goes to the Fragment's default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If bubble data has been cleared, close the overlay
        if (RoloscopeManager.getInstance().getSelectedBubble() == null) {
            Utilities.log(Log.WARN, "### Bubble list cleared before logs fragment opened.");
            getActivity().finish();
            return;
        }

        // Reached only when a bubble is selected, so loadNextPage below can read it.
        container = view.findViewById(R.id.ro_logs_container);
        logsRecycler = (RecyclerView) view.findViewById(R.id.ro_logs_recycler);
        hintLayout = (RelativeLayout) view.findViewById(R.id.ro_hint_layout);
        TextView hintText = (TextView) view.findViewById(R.id.ro_hint_text);
        hintText.setText(getString(R.string.ro_recent_logs_appear_here));

        LinearLayoutManager layoutManager = new LinearLayoutManager(logsRecycler.getContext(), RecyclerView.VERTICAL, false);
        logsRecycler.setLayoutManager(layoutManager);

        // Built on the application context, with this fragment passed as its ActionCallback.
        adapter = new FeedAdapter2(ApplicationNekt.getAppContext(), this);
        logsRecycler.setAdapter(adapter);
        // Placeholders are appended right after the request is sent. Until the page arrives, the
        // list holds only placeholder rows, and the page is then appended behind them.
        loadNextPage();
        addPlaceholderRows();
        logsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Asks for the next page each time scrolling stops, until a short page sets
                // loadingDone.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!adapter.loadingDone) {
                        loadNextPage();
                    }
                }
            }
        });
    }


}
