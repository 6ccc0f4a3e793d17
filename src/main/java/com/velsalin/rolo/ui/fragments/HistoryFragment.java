/*
 * Shows a history feed for one contact in a vertical list, reloading it off the main thread each
 * time the fragment resumes. onViewCreated reads the contact, mode and phone sections from the
 * arguments, builds the FeedAdapter and creates the callback. onResume then sets the toolbar and
 * starts a BackgroundTask whose result returns through that callback into onTaskResult, which
 * fills the adapter and hides the progress bar. The callback field also acts as a liveness flag:
 * it is null before the view is created and after onDestroy, and loading is skipped while it is
 * null.
 */
package com.velsalin.rolo.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.support.FeedAdapter;
import com.velsalin.rolo.ui.support.HistoryTouchListener;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {
    RecyclerView                 recyclerView;
    TextView                     infoText;
    private HistoryTouchListener touchListener;
    private ContactItem          userData;
    ProfileBundle                fieldOptions;
    ArrayList<Section>           phoneList = null;
    private FeedAdapter          historyAdapter;
    private ValueCallback        responseCallback;
    ProgressBar                  progressBar;
    /**
     * Read from the "viewHistory" argument; 101 requests history together with the phone sections,
     * 100 only changes the info text, and any other value uses the key-only request.
     */
    int                          viewMode  = 0;

    private void refresh() {
        loadHistory();
    }

    private void loadHistory() {
        // Null before onViewCreated has run and after onDestroy, so no task is started in either
        // state.
        if (responseCallback == null) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);

        // The list starts with the contact key; its second slot holds the phone sections in mode
        // 101 and null otherwise.
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(userData.getKey());

        switch (viewMode) {
        case 101:// source contact has one no.
            params.add(phoneList);
            // Task code 82 carries the whole parameter list and comes back as the taskType
            // argument of onTaskResult.
            new BackgroundTask(getActivity(), responseCallback, params,
                    82).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            break;
        default:
            params.add(null);
            // This branch hands the task only the contact key, with code 83.
            new BackgroundTask(getActivity(), responseCallback, userData.getKey(),
                    83).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * The progress bar is hidden for every result, including a null one, which leaves the current
     * list unchanged.
     */
    public void onTaskResult(Object response, int taskType) {
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);

        switch (taskType) {
        case 82:
        case 83:
            if (response != null) {

                // Both task codes are expected to deliver an ArrayList, since the response is cast
                // without a check.
                ArrayList historyList = (ArrayList) response;
                historyAdapter.setItems(historyList);
                // The header flag is only set in mode 101, from whether the shared ContactStore
                // holds a contact of type 1002; other modes keep the adapter's own setting.
                if (viewMode == 101) {
                    boolean isOnYouTube = ContactStore.getInstance().hasContactOfType(1002);
                    historyAdapter.setShowHeader(Boolean.valueOf(isOnYouTube));
                }

                Utilities.log(Log.WARN, "history feed size " + historyList.size());

                historyAdapter.notifyDataSetChanged();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.view_history, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the callback afterwards makes any later loadHistory call return early.
        if (touchListener != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
        }
        touchListener = null;
        responseCallback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(com.velsalin.rolo.R.id.toolbar);
        toolbar.setNavigationIcon(com.velsalin.rolo.R.drawable.actionbar_back);
        toolbar.setTitle(userData.getTitle());

        // Runs on each resume, so every return to this screen queries the history again.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        infoText = (TextView) view.findViewById(R.id.info_text);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        LinearLayoutManager lManager = new LinearLayoutManager(ApplicationNekt.getAppContext(),
                LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(lManager);

        // The arguments are read without null checks; "userData" must be present because onResume
        // and loadHistory dereference it.
        userData = (ContactItem) getArguments().getParcelable("userData");
        viewMode = getArguments().getInt("viewHistory", 0);
        phoneList = (ArrayList<Section>) getArguments().getSerializable("phoneList");
        String rowPosition = getArguments().getString("rowPosition");

        if (viewMode == 100) {
            infoText.setText(getString(R.string.social_feeds));
        }

        historyAdapter = new FeedAdapter(ApplicationNekt.getAppContext(), this);
        historyAdapter.setSourceEntry(userData);
        historyAdapter.setProfile(fieldOptions);

        historyAdapter.setLogPosition(rowPosition);

        recyclerView.setAdapter(historyAdapter);
        // Created last, after the adapter exists, so onTaskResult can use historyAdapter whenever
        // a result arrives.
        responseCallback = new ValueCallback() {

            @Override
            public void onResult(Object result, int requestType) {
                onTaskResult(result, requestType);
            }
        };

    }
}
