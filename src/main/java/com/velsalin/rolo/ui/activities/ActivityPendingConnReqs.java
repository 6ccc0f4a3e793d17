/*
 * Shows pending connection requests in two tabs: received (tab 1) and sent (tab 2). On each resume
 * it builds a result callback, registers a clear listener on CallStateManager and starts
 * background request 299. That result flows through onReceiveAsyncResult and applyPendingData into
 * the list fields, and refreshViews then hands them to the adapter. Accepting may first add the
 * inviter as a contact (request 85) before request 295 runs, while rejecting runs request 296.
 * Both results remove the card from receivedList and show a snackbar. onPause drops the callback
 * and the clear listener, so fetches and clear events have no effect until the next resume.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.CallStateManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.LabelEntry;
import com.velsalin.rolo.model.LabeledValue;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.ui.support.PendingConnReqsAdapter;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityPendingConnReqs extends SyncResultActivity {

    /**
     * Created once in setupAdapter, with this activity as its listener, and fed new lists on every
     * refreshViews.
     */
    private PendingConnReqsAdapter adapter = null;
    private RecyclerView recyclerView;
    private ValueCallback listener;
    private LinearLayoutManager layoutManager;
    private View rootView;
    /**
     * Replaced wholesale on each fetch and shrunk in place by removeReceivedRequestCard; the index
     * it returns is what the accept and reject handlers pass to notifyItemRemoved.
     */
    private ArrayList<ListEntry> receivedList = new ArrayList<>();
    /**
     * Concatenation of the three sent sublists, each preceded by its header entry when non-empty.
     */
    private ArrayList<ListEntry> allSentList = new ArrayList<>();
    private ArrayList<ListEntry> sentRequestsList = new ArrayList<>();
    private ArrayList<ListEntry> sentInvitesList = new ArrayList<>();
    private ArrayList<ListEntry> sentUpdatesList = new ArrayList<>();
    private Snackbar snackbar3;
    /**
     * updateTabHighlight treats any value other than 1 as sent, while updateSummary treats any
     * value other than 2 as received.
     */
    private int selectedTab = 1;//1:recd, 2: sent
    /**
     * Counts sent entries without headers; for example, 2 requests, 0 invites and 1 update give
     * sentCount 3, while allSentList holds 5 entries (two headers plus three items).
     */
    private int sentCount = 0;
    private View highlightSent;
    private View highlightRecd;
    private RoloTextView summaryText;
    private RoloTextView sentSelector;
    private RoloTextView recdSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // picks it up.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_conn_reqs);

        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.connection_requests));

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter needs recyclerView from above, and setupTabs reads selectedTab, so the tab
        // is set before the tabs are styled; no data is fetched here because listener stays null
        // until onResume.
        setupAdapter();
        setSelectedTab(1);
        setupTabs();
        onReload();
    }

    private void setSelectedTab(int i) {
        selectedTab = i;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback must exist before fetching, otherwise fetchPendingConnections only logs and
        // returns.
        setupListener();
        fetchPendingConnections();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears both the callback field and the CallStateManager listener, so a clear event while
        // paused triggers no fetch.
        registerConnectionListenerStub();
    }

    // Setup connection helper connection listener
    private void setupListener() {
        // Creation comes first so that a clear event arriving right after registration finds a
        // non-null listener.
        createListener();
        registerConnectionListener();
    }

    private void registerConnectionListenerStub() {
        listener = null;
        CallStateManager.getInstance().clearCancelListener();
    }

    private void createListener() {
        listener = new ValueCallback() {
            @Override
            public void onResult(Object results, int requestType) {
                onReceiveAsyncResult(results, requestType);
            }
        };
    }

    private void registerConnectionListener() {
        CallStateManager.getInstance().setCancelListener(new Listeners.ClearListener() {
            @Override
            public void onClear() {
                // Any clear event reloads the whole pending list from the background task.
                fetchPendingConnections();
            }
        });
    }

    private void fetchPendingConnections() {
        if (listener == null) {
            log("fetchPendingConnections: PANIC, null listener");
            return;
        }

        // Request 299 takes no arguments; its result returns through listener to
        // onReceiveAsyncResult.
        new BackgroundTask(this, listener, null, 299).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupTabs() {

        // The null checks make repeated calls reuse the cached views instead of attaching click
        // listeners again.
        if (recdSelector == null) {
            recdSelector = (RoloTextView) findViewById(R.id.select_recd);
            recdSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTabAndRefresh(1);
                }
            });
        }

        if (sentSelector == null) {
            sentSelector = (RoloTextView) findViewById(R.id.select_sent);
            sentSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTabAndRefresh(2);
                }
            });
        }
        if (highlightSent == null) {
            highlightSent = findViewById(R.id.highlight_sent);
        }

        if (highlightRecd == null) {
            highlightRecd = findViewById(R.id.highlight_recd);
        }


        updateTabHighlight();
    }

    /**
     * Both tab buttons route here, so switching tabs re-highlights, refreshes the summary and
     * rebinds the adapter without a new fetch.
     */
    private void setTabAndRefresh(int selectedTab) {
        setCurrentTab(selectedTab);
        refreshViews();
    }

    /**
     * Starts from the sent layout and swaps every role when tab 1 is selected; the active tab gets
     * the accent colour on both its bar and its text, and the other bar gets colour 0, which is
     * fully transparent.
     */
    private void updateTabHighlight() {
        LinearLayout selectorContainer = (LinearLayout) findViewById(R.id.selector_layout);
        Resources.Theme rootTheme = selectorContainer.getContext().getTheme();

        View visibleHighlight = highlightSent;
        View hiddenHighlight = highlightRecd;

        RoloTextView selectedSelector = sentSelector;
        RoloTextView deselectedSelector = recdSelector;

        if (getSelectedTab() == 1) {
            visibleHighlight = highlightRecd;
            hiddenHighlight = highlightSent;

            selectedSelector = recdSelector;
            deselectedSelector = sentSelector;
        }

        visibleHighlight.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", rootTheme));
        hiddenHighlight.setBackgroundColor(0);

        selectedSelector.setTextColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", rootTheme));
        deselectedSelector.setTextColor(ThemeColorResolver.getInstance().resolveColor("tab_text_color", rootTheme));
    }

    private void setCurrentTab(int currentTab) {
        selectedTab = currentTab;
    }

    private int getSelectedTab() {
        return selectedTab;
    }

    private void setupAdapter() {
        if (adapter == null) {
            adapter = new PendingConnReqsAdapter(this);
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }
    }

    // Update UI
    private void onReload() {
        // Only caches the summary view; its text is set later in updateSummary.
        if (summaryText == null) {
            summaryText = (RoloTextView) findViewById(R.id.summary);
        }
    }

    private void refreshViews() {

        updateTabHighlight();
        updateSummary();
        // The adapter gets both lists plus the tab and chooses what to show from the tab.
        adapter.setData(receivedList, allSentList, getSelectedTab());
    }

    private void updateSummary() {

        if (summaryText == null) {
            summaryText = (RoloTextView) findViewById(R.id.summary);
        }

        // On the sent tab the summary is hidden when anything was sent, otherwise it takes the
        // empty-state text.
        if (getSelectedTab() == 2) {
            if (sentCount > 0) {
                summaryText.setVisibility(View.GONE);
            } else {
                summaryText.setText(R.string.conn_sent_empty_hdr);
            }

        } else {
            // On the received tab the summary is always made visible, with a header or empty text
            // chosen by the list size.
            summaryText.setVisibility(View.VISIBLE);
            if (receivedList.size() > 0) {
                summaryText.setText(R.string.conn_recd_hdr);
            } else {
                summaryText.setText(R.string.conn_recd_empty_hdr);
            }
        }
    }


    // backend request responses
    private void onReceiveAsyncResult(Object results, int requestType) {

        // Only request 299 is handled; any other code is only logged.
        switch (requestType) {
            case 299:
                applyPendingData((Object[]) results, true);
                refreshViews();
                break;

            default:
                log("PANIC onReceiveAsyncResult: unknown request type: " + requestType);
        }
    }

    private void applyPendingData(Object[] result, boolean reloadViews) {

        // A null result keeps the previous lists and count untouched.
        if (result == null) {
            return;
        }

        sentCount = 0;
        // The result array is read positionally: [0] received, [1] sent requests, [2] sent
        // invites, [3] sent updates.
        receivedList = (ArrayList<ListEntry>) result[0];
        allSentList = new ArrayList<>();
        sentRequestsList = (ArrayList<ListEntry>) result[1];
        // Each size is added before prependHeader runs, so header entries never count toward
        // sentCount.
        sentCount = sentCount + sentRequestsList.size();
        sentRequestsList = prependHeader(sentRequestsList, getString(R.string.conn_sent_req_hdr));
        allSentList.addAll(sentRequestsList);

        sentInvitesList = (ArrayList<ListEntry>) result[2];
        sentCount = sentCount + sentInvitesList.size();
        sentInvitesList = prependHeader(sentInvitesList, getString(R.string.conn_sent_invite_hdr));
        allSentList.addAll(sentInvitesList);

        sentUpdatesList = (ArrayList<ListEntry>) result[3];
        sentCount = sentCount + sentUpdatesList.size();
        sentUpdatesList = prependHeader(sentUpdatesList, getString(R.string.conn_sent_update_hdr));
        allSentList.addAll(sentUpdatesList);
    }

    /**
     * Mutates and returns the given list; an empty list gets no header. Otherwise it inserts an
     * entry with level 2023 carrying hdr at index 0 and sets the last element's level to 2029. For
     * example, [a, b] becomes [H, a, b] with b at 2029, and [a] becomes [H, a] with a at 2029.
     */
    private ArrayList<ListEntry> prependHeader(ArrayList<ListEntry> list, final String hdr) {
        if (list.size() == 0) {
            return list;
        }
        ListEntry header = new ListEntry(2023, hdr);
        list.add(0, header);
        list.get((list.size() - 1)).setLevel(2029);
        return list;
    }

    /**
     * Null or invalid connections are ignored; only a connection whose contact is known and
     * present is accepted directly.
     */
    public void onAcceptClicked(Connection connection) {
        if (connection == null || !connection.isValid()) {
            return;
        }

        if (connection.isContactKnown() && connection.hasContact()) {
            acceptConnection(connection);
        } else {
            // Add to contacts first, then accept
            addContactThenAccept(connection);
        }
    }

    public void onRejectClicked(Connection connection) {
        if (connection == null || !connection.isValid()) {
            return;
        }
        log("rejecting connection request: " + connection.getConnectionId());
        // Reject sends code 4 in the LabelEntry, where acceptConnection sends 5; request 296
        // carries it.
        LabelEntry args = new LabelEntry(connection, 4);
        BackgroundTask rejectHelp = new BackgroundTask(this, new ValueCallback() {
            @Override
            public void onResult(Object results, int requestType) {
                handleRejectResult(results);
            }
        }, args, 296);
        rejectHelp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The new contact is built from the connection's contact name and the inviter's phone, and
     * added under the application context with request 85.
     */
    private void addContactThenAccept(final Connection connection) {
        final String displayName = connection.getContactName();
        final String name = connection.getContactName();
        final String num = connection.getInviterPhone();

        LabeledValue lv = new LabeledValue(displayName, num, null);

        BackgroundTask addCtcTask = new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object results, int requestCode) {
                // Acceptance follows any non-null result; the boolean itself is only logged, so a
                // false result still proceeds to accept.
                if (results != null) {
                    boolean result = (boolean) results;
                    log("add contact request from connection accept. result: " + result);

                    AnalyticsTracker.getInstance().trackEvent("conn_add_ctc_and_accept_invite_home_tab");
                    acceptConnection(connection);
                }
            }
        }, lv, 85);
        addCtcTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void acceptConnection(Connection connection) {
        log("accepting connection: " + connection.getConnectionId());
        // Request 295 with code 5; its result goes to handleAcceptResult.
        LabelEntry args = new LabelEntry(connection, 5);

        BackgroundTask acceptConn = new BackgroundTask(this, new ValueCallback() {
            @Override
            public void onResult(Object results, int requestType) {
                handleAcceptResult(results);
            }
        }, args, 295);

        acceptConn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void handleAcceptResult(Object results1) {

        // An Integer result is an error code turned into a message; anything else is cast to
        // Connection.
        if (results1 instanceof Integer) {

            Integer errorCode = (Integer) results1;
            String message = getErrorMessage(errorCode);
            showSnackbar(message);

        } else {
            Connection connection = (Connection) results1;
            // The card is removed from receivedList whatever the tab, but the adapter is notified
            // only on tab 1, where that list is displayed; an index of -1 means no matching card
            // and no notify.
            int listIdx = removeReceivedRequestCard(getSelectedTab(), connection);
            if (getSelectedTab() == 1) {
                if (listIdx >= 0) {
                    adapter.notifyItemRemoved(listIdx);
                    updateSummary();
                }
            }
            // showConnectedSnackbar stays silent when the status is 4.
            showConnectedSnackbar(connection, connection.getStatus());
        }
    }

    private void handleRejectResult(Object results1) {
        // Mirrors handleAcceptResult: an error code gives a message snackbar, and a Connection
        // removes its received card and goes to showConnectedSnackbar.
        if (results1 instanceof Integer) {

            Integer errorCode = (Integer) results1;
            String message = getErrorMessage(errorCode);
            showSnackbar(message);

        } else {

            Connection connection = (Connection) results1;
            int listIdx = removeReceivedRequestCard(getSelectedTab(), connection);
            if (getSelectedTab() == 1) {
                if (listIdx >= 0) {
                    adapter.notifyItemRemoved(listIdx);
                    updateSummary();
                }
            }
            showConnectedSnackbar(connection, connection.getStatus());

        }
    }

    /**
     * Codes 15 and 2 share one message, and 20 and 1 each have their own; every other code falls
     * back to the generic sync-failure text.
     */
    private String getErrorMessage(Integer results) {
        String message = null;

        switch (results) {

            case 15:
            case 2:
                message = ApplicationNekt.getAppContext().getString(R.string.service_not_available);
                break;

            case 20:
                message = ApplicationNekt.getAppContext().getString(R.string.user_uninstalled_app);
                break;

            case 1:
                message = ApplicationNekt.getAppContext().getString(R.string.internet_not_available);
                break;

            default:
                message = ApplicationNekt.getAppContext().getString(R.string.rolo_sync_failure_unknown);
        }

        return message;
    }

    /**
     * Linear search by connection id that removes only the first match and returns its former
     * index. For ids [x, y, z] and a connection with id y, y is removed and 1 is returned; with no
     * match it returns -1.
     */
    private int removeReceivedRequestCard(int tab, Connection conn) {
        boolean flag = false;
        int listIdx = 0;
        for (; listIdx < receivedList.size(); listIdx++) {
            // equals is called on each entry's id, so every received entry must carry a record
            // with a non-null connection id.
            if (receivedList.get(listIdx).getPayloadAsRecord().getConnectionId().equals(conn.getConnectionId())) {
                log("removeReceivedRequestCard: removing conn with xid: " + conn.getConnectionId());
                receivedList.remove(listIdx);
                flag = true;
                break;
            }
        }

        if (!flag) {
            log("removeReceivedRequestCard: PANIC failed removing connection with xid: " + conn.getConnectionId());
            return -1;
        }

        return listIdx;

    }

    /**
     * Does nothing without rootView; any visible snackbar is dismissed first, so only one is on
     * screen.
     */
    private void showSnackbar(String message) {
        if (rootView == null) {
            return;
        }

        if (snackbar3 != null && snackbar3.isShown()) {
            snackbar3.dismiss();
        }

        // Duration -2 is Snackbar.LENGTH_INDEFINITE, so it stays until the OK action dismisses it;
        // the message is parsed as HTML.
        snackbar3 = Snackbar.make(rootView, Html.fromHtml(message), -2);
        View sbView = snackbar3.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Utilities.getColor2(R.color.snackbar_text_color));
        sbView.setBackgroundColor(Utilities.getColor2(R.color.snackbar_background));
        snackbar3.setActionTextColor(Utilities.getColor2(R.color.snackbar_button_text_color));
        snackbar3.setAction(getResources().getString(R.string.ok_button), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar3.dismiss();
            }
        });

        snackbar3.show();
    }

    /**
     * Status 4 suppresses the message entirely; otherwise it builds the same styled indefinite
     * snackbar, but with a view-profile action.
     */
    private void showConnectedSnackbar(final Connection connection, final int i) {
        if (i == 4) {
            return;
        }

        String message = connectedMessage(connection);
        if (rootView == null) {
            return;
        }

        if (snackbar3 != null && snackbar3.isShown()) {
            snackbar3.dismiss();
        }

        snackbar3 = Snackbar.make(rootView, Html.fromHtml(message), -2);
        View sbView = snackbar3.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Utilities.getColor2(R.color.snackbar_text_color));
        sbView.setBackgroundColor(Utilities.getColor2(R.color.snackbar_background));
        snackbar3.setActionTextColor(Utilities.getColor2(R.color.snackbar_button_text_color));
        snackbar3.setAction(getResources().getString(R.string.snackbar_view_profile_button), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile opens only when the connection carries a contact; the snackbar is
                // dismissed either way.
                ContactItem item = connection.getContact();
                if (item != null) {
                    openProfile(view, item.getKey());
                }
                snackbar3.dismiss();
            }
        });

        snackbar3.show();
    }

    /**
     * The uid must be non-empty and present in ContactCache; otherwise it logs and toasts the
     * not-a-contact message instead of navigating.
     */
    public void openProfile(View view, String associatedUid) {
        Context context = ApplicationNekt.getAppContext();
        if (!Utilities.isEmpty2(associatedUid)) {
            ContactItem cItem = ContactCache.getInstance().getContactById(associatedUid);
            if (cItem != null) {
                openContactProfile(cItem, associatedUid);
            } else {
                Utilities.log(5, context.getResources().getString(R.string.not_a_rolo_contact));
                Toast.makeText(ApplicationNekt.getAppContext(), context.getResources().getString(R.string.not_a_rolo_contact), Toast.LENGTH_SHORT).show();
            }
        } else {
            Utilities.log(5, context.getResources().getString(R.string.not_a_rolo_contact));
            Toast.makeText(ApplicationNekt.getAppContext(), context.getResources().getString(R.string.not_a_rolo_contact), Toast.LENGTH_SHORT).show();
        }
    }

    public void openContactProfile(ContactItem cItem, String associatedUid) {
        Utilities.openProfileDetails(this, cItem, associatedUid);
    }

    private String connectedMessage(Connection connection) {

        String name = connection.getContactName();
        // Plain text that the caller still runs through Html.fromHtml, so markup in the name would
        // be interpreted.
        StringBuilder message = new StringBuilder("You are now connected to ");
        message.append(name);

        return message.toString();
    }

    /**
     * All messages go out at level 5 with this class's prefix.
     */
    private static void log(String s) {
        Utilities.log(5, "---> (ActivityPendingConnReqs):" + s);
    }
}
