/*
 * Shows the device's recent message threads as a paged RecyclerView list and runs reading,
 * refreshing, deleting, blocking, unblocking and quick actions on them. Each load runs as a
 * BackgroundTask whose result comes back through fetchListener into onFetchResult, which
 * dispatches on the task's integer code, updates smsLogs and rebuilds the adapter rows (header,
 * tip and ad rows included) through buildDisplayList. The load requests share one requestInFlight
 * flag, which onFetchResult clears before handling any result. Paging follows the lastFetchTime
 * cursor and starts when the row past the last item scrolls into view. onResume registers the
 * broadcast receiver and listeners, onPause removes them, and without permission 110 a permission
 * panel replaces the list.
 */
package com.velsalin.rolo.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.Notifications.TabNotificationManager;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.houseads.AdPlacement;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.CallHandler;
import com.velsalin.rolo.contacts.CallStateManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.activities.ActivitySendContactInfoV2;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.support.BackupObserver;
import com.velsalin.rolo.ui.support.ConversationListAdapter;
import com.velsalin.rolo.ui.support.EmptyPlaceholder;
import com.velsalin.rolo.ui.support.EndlessScrollListener;
import com.velsalin.rolo.ui.support.ExtraItem;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.ui.support.ResultCallback2;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.ui.support.SupportMarker;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ValueHolder;
import com.velsalin.rolo.ui.views.CustomLoadingView;
import com.velsalin.rolo.ui.views.CustomRecyclerView;
import com.velsalin.rolo.ui.views.DividerDecoration;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Besides the fragment callbacks, handle() reacts to new messages and onStart2() re-reads visible
 * threads; both feed the same onFetchResult path as the paging requests.
 */
public class RecentMessagesFragment extends ContactFragmentBase implements LifecycleListener, CallHandler, BackupObserver
{
    public ConversationListAdapter              adapter;
    CustomRecyclerView                          recyclerView;
    LinearLayoutManager                         layoutManager;
    private SupportMarker                       chatCallback;
    /**
     * Created in onViewCreated before the first fetch; every BackgroundTask started here reports
     * through it, and onDestroy nulls it.
     */
    private ValueCallback                       fetchListener;
    private SpacingItemDecoration               itemDecoration;
    private RelativeLayout                      loadingLayout;
    private CustomLoadingView                   loadingView;
    private View                                permissionLayout;
    private View                                rootContentLayout;
    private DialogHelper2                       contactNotesHelper;
    /**
     * Saved by onQuickAction so that a later grant for request 108 or 109 can replay the same
     * action on the same row.
     */
    private Object                              quickActionTarget;
    private String                              quickActionType;
    private String                              searchQuery        = null;
    AdHolder                                    adItem             = null;
    /**
     * Thread records only, without header, tip or ad rows; buildDisplayList derives the adapter
     * rows from it. fetchUpdatedLogs treats its first and last entries as the bounds of what is
     * loaded.
     */
    ArrayList<MessageRecord>                    smsLogs            = new ArrayList<MessageRecord>();
    private ArrayList<ContactRecord2>           headerItems        = null;
    /**
     * Index at which buildDisplayList last placed adItem, or -1 before any ad was placed; handed
     * to Utilities.refreshAdapter on every update.
     */
    int                                         adPosition         = -1;
    public ResultCallback2                      presenter          = null;
    /**
     * Compared only with the activity's currentTab in scheduleScrollEnable; no paging code reads
     * it.
     */
    private int                                 pageSize           = 2;
    /**
     * Set when a guarded load task starts and cleared at the top of onFetchResult, so
     * fetchRecentSms, fetchUpdatedLogs, fetchSmsLogsOnce, refreshLogs and refreshSmsLog drop calls
     * made while one of them is pending.
     */
    private boolean                             requestInFlight    = false;
    /**
     * Paging cursor sent with each page request (code 36) and replaced by the second element of
     * its result; zero asks for the first page again.
     */
    private long                                lastFetchTime      = 0L;
    /**
     * Threads waiting for the user to make the app the default SMS app; deleteSelected fills it
     * and onDefaultAppGranted or the delete result (302) clears it.
     */
    ArrayList<MessageRecord>                    pendingDeleteList  = null;
    /**
     * Set by hideLoading; the delayed runnable in initLoadingViews checks it so the spinner never
     * appears after the first page has arrived.
     */
    private boolean                             reachedEnd         = false;

    /**
     * Hides the home tab bar while the list scrolls one way and shows it the other way, and
     * requests the next page when scrolling stops at the end.
     */
    public EndlessScrollListener recyclerScrollListener = new EndlessScrollListener()
    {
        @Override
        public void onHideRequested()
        {
            // In adapter mode 12 the tab bar is left as it is; the cast assumes the host activity
            // is a HomeActivityNew.
            if(adapter.mode != 12) {
                ((HomeActivityNew) getActivity()).hideTabBar();
            }
        }

        @Override
        public void onShowRequested()
        {
            if(adapter.mode != 12) {
                ((HomeActivityNew) getActivity()).showTabBar();
            }
        }

        @Override
        public void onScrollStateChange(RecyclerView recyclerView, int scrollState)
        {
            // Any scroll state change closes an open swipe on a row.
            adapter.resetSwipe(false);
            switch (scrollState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // A last visible position equal to items.size() is one past the last list
                    // item, so the tail row is on screen; isLoading true means paging has been
                    // stopped.
                    if (!adapter.isLoading && adapter.items != null && layoutManager.findLastVisibleItemPosition() == adapter.items.size()) {
                        fetchRecentSms();
                    }
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    break;
            }

            // Scrolling also ends inline editing of a row.
            if(adapter.editingPosition != -1){
                adapter.clearEditing();
            }
        }
    };
    /**
     * Enables scrolling on the list for message 10; messages that arrive after the fragment lost
     * its activity are ignored.
     */
    private Handler scrollHandler = new Handler()
    {
        @Override
        public void handleMessage( final Message msg )
        {
            super.handleMessage( msg );
            if ( getActivity() == null )
            { return; }
            switch ( msg.what )
            {
                case 10:
                    recyclerView.setScrollingEnabled(true);
                    break;
            }
        }
    };
    /**
     * Local broadcasts for IP messages: a delivery offers the rating dialog and an incoming
     * message pulls newer threads.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent == null || intent.getAction() == null){
                return;
            }

            String action = intent.getAction();
            switch (action){
                case "ip_msg_delivered":{
                    IpMsgManager.getInstance().showRateDialog(getActivity());
                    break;
                }
                case "ip_msg_received":
                {
                    fetchUpdatedLogs();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private ProgressDialog progressDialog;

    /**
     * Dispatches every BackgroundTask result by its code: 36 appends a page, 238 replaces with
     * updated threads, 236 redraws, 256 sets header items, 266 reloads all, 302 removes deleted
     * threads, 835/836 follow block or unblock.
     */
    public void onFetchResult(Object result, int index)
    {
        // Cleared first so any request started below, including fetchSmsLogsOnce, is not refused
        // by the guard.
        requestInFlight = false;
        switch(index) {
            // next page of recent threads
            case 36:
            {
                if(result != null) {
                    // Each page result also starts the header-item fetch (code 256), which sets
                    // requestInFlight again until it returns.
                    fetchSmsLogsOnce();
                    Object[] data = (Object[])result;
                    ArrayList<MessageRecord> fetched = (ArrayList<MessageRecord>) data[0];
                    // True only for the first page, when smsLogs was still empty; it is passed to
                    // updateAdapter as hasNewItems.
                    boolean alert = (smsLogs.size() == 0);
                    smsLogs.addAll(fetched);

                    // The page size is taken from the cursor that was sent with this request,
                    // before data[1] replaces it.
                    int limit = Utilities.getMmsSmsPageSize(lastFetchTime);
                    lastFetchTime = (Long)data[1];
                    Utilities.log(Log.WARN, "@@@ FETCH_RECENT_SMS_LOGS sms logs: " + smsLogs.size());
                    // A short page means the end: if the limit were 50 and 30 threads came back,
                    // isLoading becomes true, which stops the scroll listener from asking again,
                    // and the spacing decoration starts to include the last row.
                    if(fetched.size() < limit){
                        // we're done, no more pages to fetch
                        adapter.isLoading = true;
                        itemDecoration.setIncludeLast(true);
                    }

                    adapter.setItems(buildDisplayList(smsLogs));

                    updateAdapter(adapter, alert);

                    // With paging stopped, over-scroll effects are allowed; while more pages may
                    // come they stay off.
                    if(adapter.isLoading){
                        recyclerView.setOverScrollMode( View.OVER_SCROLL_ALWAYS );
                    }else{
                        recyclerView.setOverScrollMode( View.OVER_SCROLL_NEVER );
                    }
                }
                // Runs for null results too, so the spinner is removed even when no page came
                // back.
                hideLoading();
                break;
            }
            // threads updated since the last fetch
            case 238:
            {
                fetchSmsLogsOnce();
                Object[] returnedObj = (Object[]) result;
                // The returned list replaces smsLogs entirely; the result is used without a null
                // check.
                smsLogs = (ArrayList<MessageRecord>)returnedObj[0];
                adapter.setItems(buildDisplayList(smsLogs));
                updateAdapter(adapter, false);
                Utilities.log(Log.WARN, "@@@ FETCH_UPDATED_MSG_LOGS sms logs: " + smsLogs.size());
                // A true second element re-enables paging by clearing isLoading.
                if((Boolean)returnedObj[1]){
                    adapter.isLoading = false;
                }
                // If the tail row is visible after the refresh, a next page is asked for through
                // fetchRecentSms, which still applies its permission and in-flight checks.
                if(!adapter.isLoading &&  adapter.items != null && layoutManager.findLastVisibleItemPosition() == adapter.items.size())
                {
                    Utilities.log(Log.WARN, "Send next page request when pg bar is visible after refreshing recent sms.");
                    fetchRecentSms();
                }
                break;
            }
            // refresh of the shown list without reloading it
            case 236:
            {
                // While a row is being edited the list is not redrawn, so the edited row keeps its
                // state.
                if(adapter.editingPosition == -1){
                    updateAdapter(adapter, false);
                }else{
                    Utilities.log(Log.WARN, "=== NOREFRESHSMSLOG " + adapter.editingPosition);
                }
                break;
            }
            // header items
            case 256:
            {
                // Replaces headerItems; the rows are rebuilt only if the adapter exists.
                headerItems = (ArrayList<ContactRecord2>)result;
                if(adapter != null) {
                    adapter.setItems(buildDisplayList(smsLogs));
                    updateAdapter(adapter, false);
                }
                break;
            }
            // full reload of the thread list
            case 266:
                // This result is a list whose first element is the new thread list.
                smsLogs = (ArrayList<MessageRecord>)((ArrayList)result).get(0);
                adapter.setItems(buildDisplayList(smsLogs));
                updateAdapter(adapter, false);
                break;
            // threads deleted
            case 302:
            {
                ArrayList<MessageRecord> deleted = (ArrayList<MessageRecord>)result;
                // The toast and removal happen only when something was deleted and the fragment
                // still has an activity; the dialog is dismissed and the pending list cleared in
                // every case.
                if(deleted != null && deleted.size() > 0 && getActivity() != null){
                    Toast.makeText(getActivity(), R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
                    removeDeletedThreads(deleted);
                }
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                pendingDeleteList = null;
                break;
            }
            // numbers blocked or unblocked
            case 835:
            case 836:
            {
                // Only a true result exits selection mode and reloads the whole thread list (code
                // 266).
                Boolean alert = (Boolean)result;
                if(alert){
                    refreshAdapter();
                    refreshSmsLog();
                }
                break;
            }
        }
    }

    /**
     * For each deleted record, removes the first thread in smsLogs with the same phone number and
     * kind, then rebuilds the adapter rows; threads with a null number are never matched.
     */
    private void removeDeletedThreads(ArrayList<MessageRecord> deleted)
    {
        for(MessageRecord toDelete : deleted){
            for(Iterator<MessageRecord> iterator = smsLogs.iterator();iterator.hasNext();){
                MessageRecord record = iterator.next();
                if(record.getPhoneNumber() != null && record.getPhoneNumber().equals(toDelete.getPhoneNumber()) && record.getKind() == toDelete.getKind()){
                    Utilities.log(Log.WARN, "The thread belongs to " + Utilities.maskPhoneNumber(record.getNormalizedAddress()) + " removed from SMS list");
                    iterator.remove();
                    // Stops after one match so a deleted record removes at most one thread.
                    break;
                }
            }
        }
        adapter.setItems(buildDisplayList(smsLogs));
        updateAdapter(adapter, false);

        if(progressDialog != null)
            progressDialog.dismiss();
    }

    public void updateAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, boolean hasNewItems){
        Utilities.refreshAdapter(adapter, hasNewItems, adPosition);
    }

    public void scrollToPosition(int position){
        // offset by action bar height
        layoutManager.scrollToPositionWithOffset(position, (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.action_bar_height));
    }

    /**
     * Request code 555 brings the thread screen's result back to onActivityResult, which may mark
     * the thread read.
     */
    public void openThread(final MessageRecord record, String searchString)
    {
        Intent intent = new Intent( getActivity(), ActivityMessageThread.class );
        intent.putExtra("sms_log_data", record );
        intent.putExtra("sms_log_data_postion",searchString);
        startActivityForResult( intent, 555 );
    }

    @Override
    public void onAttach( final Activity activity )
    {
        super.onAttach( activity );
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_recent_messages_layout, null );
        return view;
    }

    @Override
    public void onDestroy()
    {
        // Undoes what onViewCreated and onResume set up: listeners, callbacks, scroll listeners
        // and the adapter are detached so they no longer reference this fragment.
        super.onDestroy();
        super.addItem(adItem);
        recyclerView.removeItemDecoration(itemDecoration);
        ContactCache.getInstance().removeListener(this);
        CallStateManager.getInstance().clearHandler(this);
        fetchListener = null;
        presenter = null;
        chatCallback = null;
        ReminderManager.getInstance().setCallback((ResultCallback) null);
        recyclerView.clearOnScrollListeners(); // release scroll listeners
        recyclerView.setAdapter(null); // release the adapter
    }

    @Override
    public void onPause()
    {
        // Each registration made in onResume is removed here, so broadcasts and contact or call
        // callbacks only reach the fragment while it is resumed.
        super.onPause();
        super.onItemSelected(adItem);
        adapter.resetSwipe(false);
        LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).unregisterReceiver(smsReceiver);
        ContactCache.getInstance().removeListener(this);
        CallStateManager.getInstance().clearHandler(this);
        // The keyboard is hidden only when a row is being edited and the view still exists.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if( getView() != null && adapter.editingPosition != -1){
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, getActivity());

        switch (requestCode)
        {
            // A grant for the call or share permission replays the quick action that asked for it.
            case 108:
            case 109:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    onQuickAction(quickActionTarget, quickActionType);
                }
                break;
            }
            // A grant for SMS reading shows the list and restarts paging from scratch: isLoading
            // cleared, cursor set to zero, smsLogs emptied, then the first page is requested.
            case 110:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    permissionLayout.setVisibility(View.GONE);
                    rootContentLayout.setVisibility(View.VISIBLE);
                    ((HomeActivityNew) getActivity()).actionButton.setVisibility(View.VISIBLE);

                    adapter.isLoading = false;
                    lastFetchTime = 0L;
                    if(smsLogs != null){
                        smsLogs.clear();
                    }
                    fetchRecentSms();
                }
                else
                {
                    // When the system will no longer show its prompt, the panel's button switches
                    // to opening app settings.
                    if(!PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 110)){
                        showPermissionSettingsButton();
                    }
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        super.onItemDeselected(adItem);
        adapter.resetSwipe(false);
        // Registered here and unregistered in onPause, using the IP message filter from
        // IpMsgManager.
        LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).registerReceiver(smsReceiver, IpMsgManager.getInstance().getIpMsgFilter());
        ContactCache.getInstance().addListener(this);
        CallStateManager.getInstance().setHandler(this);
        scheduleScrollEnable();
        // Each resume pulls threads newer than those already loaded, or the first page when none
        // are loaded.
        fetchUpdatedLogs();
        // Ads are considered and the list shown only with SMS permission; without it the
        // permission panel set up by updatePermissionView stays.
        if (PermissionManager.getInstance().hasPermissionsFor(110))
        {
            maybeRefreshAd();
            permissionLayout.setVisibility(View.GONE);
            rootContentLayout.setVisibility(View.VISIBLE);
            ((HomeActivityNew) getActivity()).actionButton.setVisibility(View.VISIBLE);
        }else{
            Utilities.logInfo("Fragment: Permission not granted: PERMISSION_SMS_TAB_READ_SMS");
        }
        // Clears this tab's badge and the message notifications 121 and 122 now that the messages
        // are on screen.
        TabNotificationManager.getInstance().resetTab(2);
        NotificationBuilder.getInstance().cancelNotification(121);
        NotificationBuilder.getInstance().cancelNotification(122);
        SmsController.getInstance().markLastSeen();

        // The preference is set before the scan starts, so the scan is started from this screen at
        // most once.
        if(!AppPreferences.getBoolean2("keyIsScanInitiatedFromMsgTab", false)){
            AppPreferences.putBoolean("keyIsScanInitiatedFromMsgTab", true);
            logTooltip("Initiating first time scan from Messages view");
            Utilities.startSmsBillScan();
        }
    }

    @Override
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        attachController(1, this);
        permissionLayout = view.findViewById(R.id.permission_layout);
        rootContentLayout = view.findViewById(R.id.rootContentLayout);
        recyclerView = (CustomRecyclerView)view.findViewById( R.id.recyclerview );
        layoutManager = new LinearLayoutManager( ApplicationNekt.getAppContext() );
        recyclerView.setLayoutManager( layoutManager );
        adapter = new ConversationListAdapter( getActivity(), this );
        recyclerView.setAdapter( adapter );
        // Change animations are turned off and then the item animator is removed altogether, so
        // row updates are not animated.
        RecyclerView.ItemAnimator anim = recyclerView.getItemAnimator();
        if (anim instanceof SimpleItemAnimator)
        {
            ((SimpleItemAnimator) anim).setSupportsChangeAnimations(false);
        }
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(recyclerScrollListener);
        // Routes every BackgroundTask result into onFetchResult; it must exist before
        // fetchRecentSms below.
        fetchListener = new ValueCallback()
        {
            @Override
            public void onResult(Object result, int index)
            {
                onFetchResult(result, index);
            }
        };
        chatCallback = new SupportMarker()
        {
        };

        contactNotesHelper = new DialogHelper2();
        contactNotesHelper.setCancelable( true );
        // Bottom spacing rows; includeLast starts false and becomes true once paging reaches the
        // end.
        itemDecoration =  new SpacingItemDecoration(0, (int)ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.card_list_marin_bottom), (int)ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.action_bar_height));
        recyclerView.addItemDecoration(itemDecoration);
        itemDecoration.setIncludeLast(false);

        // Loading views are looked up before the first fetch so hideLoading can find them when its
        // result arrives.
        initLoadingViews(view);

        fetchRecentSms();
        updatePermissionView();
    }

    private void initLoadingViews(View view)
    {
        loadingLayout = (RelativeLayout)view.findViewById(R.id.newLoadingLayout);
        loadingView = (CustomLoadingView)view.findViewById(R.id.custom_loading_view);
        // The spinner appears only after 300 ms and only if no page result arrived meanwhile, so
        // fast loads never show it.
        loadingLayout.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(!reachedEnd) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingView.startLoading();
                }
            }
        }, 300L);
    }

    /**
     * Puts one extra row at index 0: a ValueHolder with the header count when header items exist,
     * otherwise the default-SMS prompt row, otherwise the phone verification tip, otherwise
     * nothing. A null list is replaced by a new one only when a row is added.
     */
    private ArrayList<Object> addHeaderItems(ArrayList<Object> items)
    {
        if(headerItems != null && headerItems.size() > 0){
            if(items == null){
                items = new ArrayList<>();
            }
            if(headerItems != null && headerItems.size() > 0){
                items.add(0, new ValueHolder(headerItems.size()));
            }
            return items;
        }

        // isDefaultSmsAppPrompt also resets the default-app tooltip when the app already is the
        // default.
        if(isDefaultSmsAppPrompt())
        {
            return addPhoneVerifyTip(items);
        }
        else if(shouldShowPhoneVerifyTip())
        {
            logTooltip("Phone  not verified. so display phone verification tip");
            if(items == null){
                items = new ArrayList<>();
            }
            items.add(0, new ExtraItem());
            return items;
        }
        return items;
    }

    private void logTooltip(String message){
        Utilities.log(Log.WARN, "---> TOOLTIP: " + message);
    }

    /**
     * Inserts an EmptyPlaceholder at index 0, creating the list if it is null.
     */
    private ArrayList<Object> addPhoneVerifyTip(ArrayList<Object> items)
    {
        if(items == null){
            items = new ArrayList<>();
        }
        items.add(0, new EmptyPlaceholder());
        return items;
    }

    /**
     * Marks the first thread whose phone number equals threadId as read, then asks the adapter to
     * redraw rows for that number even if no thread matched.
     */
    private void markThreadRead(String threadId)
    {
        if ( smsLogs != null )
        {
            Iterator i = smsLogs.iterator();
            while ( i.hasNext() )
            {
                MessageRecord log = (MessageRecord) i.next();
                if ( log.getPhoneNumber() != null && log.getPhoneNumber().equals( threadId ) )
                {
                    log.setRead( true );
                    break;
                }
            }
        }
        if(adapter != null){
            adapter.refreshRowForPhone(threadId);
        }
    }

    /**
     * Builds adapter rows from the thread list: threads, then the row from addHeaderItems, then
     * the ad. Returns null for a null list.
     */
    private ArrayList<Object> buildDisplayList(ArrayList<MessageRecord> logs)
    {
        if(logs == null){
            return null;
        }

        ArrayList<Object> displayItems = new ArrayList<>();
        displayItems.addAll(logs);
        displayItems = addHeaderItems(displayItems);

        // The ad goes at getItemPosition(100) when the list is longer than that; with 5 threads
        // and a header row (6 rows), position 3 inserts it at 3, while position 10 appends it at
        // index 6. adPosition records which.
        if(adItem != null){
            int position = getItemPosition(100);
            if(displayItems.size() > position){
                displayItems.add(position, adItem);
                adPosition = position;
            }else{
                adPosition = displayItems.size(); //end of the list
                displayItems.add(adItem);
            }
        }
        return displayItems;
    }

    /**
     * Leaving selection mode is all this refresh does.
     */
    public void refreshAdapter()
    {
        if(adapter != null){
            adapter.exitSelectionMode();
        }
    }

    /**
     * The progress dialog stays until result 302 arrives, where it is dismissed.
     */
    private void deleteThreads( ArrayList<MessageRecord> records )
    {
        adapter.exitSelectionMode();
        showDeleteProgress();
        new BackgroundTask( getActivity(), fetchListener, records, 302 ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
    }

    /**
     * Requests header items (code 256) unless another guarded request is pending.
     */
    private void fetchSmsLogsOnce()
    {
        if(requestInFlight){
            return;
        }
        new BackgroundTask( getActivity(), fetchListener,null, 256 ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
        requestInFlight = true;
    }

    /**
     * Requests the page after lastFetchTime (code 36); without SMS permission or while a request
     * is pending nothing happens.
     */
    public void fetchRecentSms()
    {
        if(!PermissionManager.getInstance().hasPermissionsFor(110)){
            Utilities.log(Log.WARN, "SMS Read permission not given in getRecentSMS");
            return;
        }

        if(requestInFlight){
            return;
        }
        // The flag is set before the task starts so a second call in the meantime is refused.
        requestInFlight = true;
        new BackgroundTask( getActivity(), fetchListener, lastFetchTime, 36 ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
    }

    /**
     * Sends the last and first loaded threads as bounds for code 238; for smsLogs [A, B, C] the
     * array is {C, A}. With no threads loaded it falls back to the first page.
     */
    private void fetchUpdatedLogs()
    {
        if(!PermissionManager.getInstance().hasPermissionsFor(110)){
            Utilities.log(Log.WARN, "SMS Read permission not given in getUpdatedMsgLogs");
            return;
        }
        if(requestInFlight){
            return;
        }
        if(smsLogs != null && smsLogs.size() > 0){ // fetch only latest stuff
            new BackgroundTask( getActivity(), fetchListener, new MessageRecord[]{smsLogs.get(smsLogs.size() - 1), smsLogs.get(0)}, 238 ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            requestInFlight = true;
        }else{
            fetchRecentSms();
        }
    }

    /**
     * Only when there is no activity or its current tab equals pageSize, posts an empty message to
     * scrollHandler after 300 ms.
     */
    private void scheduleScrollEnable()
    {
        if ( getActivity() == null || ((HomeActivityNew)getActivity()).currentTab == pageSize)
        {
            scrollHandler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    scrollHandler.sendEmptyMessage( 11 );
                }
            }, 300L );
        }
    }

    /**
     * Re-reads the threads already shown (code 236); the result redraws the list without replacing
     * smsLogs.
     */
    private void refreshLogs()
    {
        if(requestInFlight){
            return;
        }
        new BackgroundTask( getActivity(), fetchListener, smsLogs, 236 ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
        requestInFlight = true;
    }

    @Override
    public void onStart2()
    {
        // Skipped while the list is empty, since there is nothing to re-read.
        if(!adapter.isEmpty()){
            refreshLogs();
        }
    }

    @Override
    public void onStop2()
    {
    }

    @Override
    public void onComplete()
    {

    }

    /**
     * Marks loading as finished and, if the spinner is showing, hides it and fades the list from
     * 30% to full opacity over 300 ms.
     */
    private void hideLoading()
    {
        reachedEnd = true;
        if(loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE){
            loadingLayout.setVisibility(View.GONE);
            if(loadingView!=null)
            {
                loadingView.stopLoading();
            }
            if(recyclerView != null){
                ObjectAnimator animator = ObjectAnimator.ofFloat(recyclerView, "alpha", .3f, 1f);
                animator.setDuration(300L);
                animator.start();
                animator.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        recyclerView.clearAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
            }
        }
    }

    /**
     * Continues a delete that waited on the default-SMS prompt: if the app is now default,
     * pendingDeleteList is deleted and APN settings are set up; otherwise the pending list is
     * dropped.
     */
    public void onDefaultAppGranted()
    {
        if(SmsController.getInstance().isDefaultSmsApp())
        {
            deleteSelected();
            SmsController.getInstance().initApns(ApplicationNekt.getAppContext());
        }else{
            pendingDeleteList = null;
            Utilities.log(Log.WARN, "Default App permission denied....");
        }
    }

    public void refreshSelectedIndex(){
        if(adapter.editingPosition != -1){
            adapter.clearEditing();
        }
    }

    /**
     * Deletes pendingDeleteList when it is non-empty, otherwise the selected rows, which must all
     * be thread records. Without being the default SMS app it saves the records and prompts
     * instead; onDefaultAppGranted resumes.
     */
    public void deleteSelected()
    {
        ArrayList<MessageRecord> records = new ArrayList<MessageRecord>();
        if(pendingDeleteList != null && pendingDeleteList.size() > 0){
            records = pendingDeleteList;
        }else{
            for(Integer sIntegers : adapter.selectedPositions){
                records.add((MessageRecord)adapter.items.get(sIntegers));
            }
        }

        logTooltip("Deleting " + records.size() + " threads");
        if(records.size() > 0){
            if(SmsController.getInstance().isDefaultSmsApp())
            {
                deleteThreads(records);
            }else{
                pendingDeleteList = records;
                boolean mmsSupported = SmsController.getInstance().isMmsSupported();
                // The prompt receives whether MMS is unsupported.
                SmsController.getInstance().promptDefaultSms(getActivity(), !mmsSupported);
            }
        }
    }
    /**
     * Unblocks the numbers of all selected rows (code 836). The task starts even with no
     * selection; the toast names only the first number.
     */
    public void unblockSelected()
    {
        AnalyticsTracker.getInstance().trackEvent("block_rem_number_from_sms_log");
        ArrayList<String> addresses = new ArrayList<String>();
        for(Integer sIntegers : adapter.selectedPositions){
            addresses.add(((MessageRecord)adapter.items.get(sIntegers)).getNormalizedAddress());
        }
        new BackgroundTask( ApplicationNekt.getAppContext(), fetchListener, addresses, 836 )
                .executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

        if(addresses.size() > 0)
            Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.number_un_block_success_message, addresses.get(0)));
    }

    /**
     * Blocks the selected numbers that are not yet blocked (code 835), skipping the others.
     */
    public void blockSelected()
    {
        AnalyticsTracker.getInstance().trackEvent("block_add_number_from_sms_log");
        ArrayList<String> addresses = new ArrayList<String>();
        for(Integer sIntegers : adapter.selectedPositions){

            if(BlockManager.getInstance().isBlockedSms((MessageRecord)adapter.items.get(sIntegers), true)) {
                continue;
            }

            addresses.add(((MessageRecord)adapter.items.get(sIntegers)).getNormalizedAddress());
        }
        new BackgroundTask( ApplicationNekt.getAppContext(), fetchListener, addresses, 835 )
                .executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

        // Plural wording follows the number of selected rows while the count shown is the number
        // of addresses sent: 3 selected with 1 already blocked gives the plural message with 2.
        if(addresses.size() > 0) {

            String message = ApplicationNekt.getAppContext().getString(R.string.number_block_success_message, addresses.get(0));

            if(adapter.selectedPositions.size() > 1) {
                message = ApplicationNekt.getAppContext().getString(R.string.number_block_success_message_more, addresses.size());
            }

            Utilities.showToast(ApplicationNekt.getAppContext(), message);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data );
        Utilities.log(Log.WARN, "Activity Result called..");
        // Only codes 555 and 4 go on to the default-SMS tooltip check below; other codes return
        // early.
        switch(requestCode)
        {
            case 555:
            {
                if(data == null){
                    break;
                }
                String address = data.getStringExtra("sms_selected_thread_id");
                if(address != null){
                    // The thread is marked read only when the thread screen reports that its
                    // unread count needs resetting.
                    boolean refresh = data.getBooleanExtra("is_need_to_reset_unread_cnt", false);
                    if(refresh == true) {
                        markThreadRead(address);
                    }
                }
                break;
            }
            case 4:
                break;
            default:
                // other request codes are not handled here
                return;
        }

        // Once the app is the default SMS app the tooltip is reset; otherwise it stays due and can
        // appear again.
        boolean isRoloDefault = SmsController.getInstance().isDefaultSmsApp();
        logTooltip("onActivityResult, resultCode: " + resultCode +" isRoloDefault? "+ (isRoloDefault ? "yes" : "no"));
        if(SmsController.getInstance().isDefaultSmsApp()) {
            SmsController.getInstance().resetDefaultTooltip();
        }else{
            logTooltip("User did not make us default, tooltip will reappear during onResume");
        }

    }

    /**
     * Runs a row's quick action on a thread record; call and share need a permission first, and
     * when the request does not pass the method stops, leaving a grant in
     * onRequestPermissionsResult to replay it.
     */
    public void onQuickAction(Object target, String type)
    {
        if(getActivity() == null)
        {
            Utilities.log(android.util.Log.VERBOSE, "getActivity is null @ handleQuickActionClickEvent FragmentContactPicker");
            return;
        }

        // Stored before any permission check so the replay sees the same target and type.
        quickActionTarget = target;
        quickActionType = type;

        switch(type)
        {
            case "call":
            {
                if (!PermissionManager.getInstance().requestPermissions(this, 108))
                {
                    return;
                }
                AnalyticsTracker.getInstance().trackEvent("ezmenu_call");
                Utilities.log(android.util.Log.VERBOSE, "QUICK_ACTION_Call is clicked!");
                String number = ((MessageRecord)target).getNormalizedAddress();
                Utilities.showSimSelectionForCall((Activity) getActivity(), number, (FileOperationListener) null);
                break;
            }
            case "share":
            {
                if(!PermissionManager.getInstance().requestPermissions(this, 109))
                {
                    return;
                }
                Utilities.log(android.util.Log.VERBOSE, "QUICK_ACTION_SHARE is clicked!");
                Intent intent = new Intent(getActivity(), ActivitySendContactInfoV2.class);
                intent.putExtra("rologram_view_type", 3);
                intent.putExtra("rologram_initiated_ph_num", (((MessageRecord) target).getNormalizedAddress()));
                // The target is passed both as a thread record and as a ContactItem, so share
                // needs a row of both types.
                intent.putExtra("rologram_initiated_cache_data", (ContactItem) target);
                intent.putExtra("rologram_initiated_from_ez_menu", true);
                getActivity().startActivity(intent);
                break;
            }
            case "notes":
            {
                ConversationInfo info = new ConversationInfo();
                // Count 102 selects the note screen and 103 the reminder dialog below.
                info.setCount(102);
                Utilities.openNoteFragment(this, 205, info, ((MessageRecord)target), ((MessageRecord)target).getNormalizedAddress());
                break;
            }
            case "reminder":
            {
                Utilities.log(android.util.Log.VERBOSE, "QUICK_ACTION_NOTES is clicked!");
                ConversationInfo info = new ConversationInfo();
                info.setCount(103);
                contactNotesHelper.showDialog(getActivity(), info, (MessageRecord)target, ((HomeActivityNew)getActivity()).dialogListener, ((MessageRecord)target).getNormalizedAddress());
                break;
            }
        }
    }

    /**
     * The tip shows only if the phone is not verified, the home verify-tip preference is set and
     * tip 50 is due.
     */
    private boolean shouldShowPhoneVerifyTip()
    {
        return !AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus") && AppPreferences.getBoolean3("KEY_TIPS_LOG_PHONE_VERIFY_TIP_HOME") && TipManager.getInstance().isTipsLaterDue(50);
    }

    /**
     * Returns false and resets the tooltip when the app is already default; otherwise
     * SmsController decides whether the prompt is due.
     */
    private boolean isDefaultSmsAppPrompt(){
        if(SmsController.getInstance().isDefaultSmsApp())
        {
            SmsController.getInstance().resetDefaultTooltip();
            return false;
        }
        return SmsController.getInstance().shouldShowDefaultTooltip();
    }

    /**
     * Keeps the list's ad row current when ads for this list are enabled: removes it for paying
     * users, waits until the stored time, fetches or resolves a new ad, and skips an ad whose
     * payload hash equals the current one.
     */
    private void maybeRefreshAd()
    {
        HomeActivityNew activity = (HomeActivityNew)getActivity();
        if(activity != null && AppPreferences.getBoolean2("KEY_AD_SMSLOG_ENABLED", true)){

            if(activity.isPaidUser() && adItem != null){
                adItem = null;
                Utilities.log(Log.WARN, "===================== "+ "USER PAID, clearing ad");
                adapter.setItems(buildDisplayList(smsLogs));
                updateAdapter(adapter, true);
                return;
            }

            long current = System.currentTimeMillis();
            // Before the stored time no ad is shown or replaced.
            if(current < AppPreferences.getLong2("KEY_AD_SMSLOG_AFTER")){
                Utilities.log(Log.WARN, "=========== "+ "Ad not enabled now " + current + " " + AppPreferences.getLong2("KEY_AD_SMSLOG_AFTER"));
                return;
            }

            AdHolder item = null;
            if(adItem == null){
                item = getItem(-1);
            }else{
                // An AdPlacement payload is replaced: a new item is fetched and, if it is also an
                // AdPlacement, resolved against the current ad.
                if(adItem.getPayload() != null && (adItem.getPayload() instanceof AdPlacement)){
                    item = getItem(-1); // get a new ad
                    if(item != null && (item.getPayload() instanceof AdPlacement)) {
                        item = resolveItem(adItem, -1);
                    }
                }else if(adItem.getPayload() != null){
                    return;
                }
            }
            if(item != null){
                // Equal payload hash codes are taken as the same ad, so the list is not rebuilt.
                if(adItem != null && adItem.getPayload().hashCode() == item.getPayload().hashCode()){
                    Utilities.log(Log.WARN, "Ignoring refresh, same ad");
                    return;
                }
                adItem = item;
                adapter.setItems(buildDisplayList(smsLogs));
                //update the existing item
                updateAdapter(adapter, true);
            }
        }
    }

    /**
     * Shows the permission panel instead of the list when SMS cannot be read, or the list when it
     * can; does nothing before the view exists.
     */
    private void updatePermissionView()
    {
        View mView = getView();
        if(mView == null) {
            return;
        }

        if(!PermissionManager.getInstance().hasPermissionsFor(110))
        {
            permissionLayout.setVisibility( View.VISIBLE );
            rootContentLayout.setVisibility( View.GONE );
            ((HomeActivityNew)getActivity()).actionButton.setVisibility( View.GONE);
            permissionLayout.setClickable(true);
            ((ImageView)mView.findViewById(R.id.permission_layout_image)).setImageResource(R.drawable.sms_log_permission);
            ((TextView)mView.findViewById(R.id.permission_layout_content_text)).setText(getString(R.string.permission_sms_log_tab));

            // The extra explanation line is shown only to users who are neither premium nor on
            // free premium.
            boolean paid = PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium();

            if (!paid)
            {
                mView.findViewById(R.id.permission_layout_content_text2).setVisibility(View.VISIBLE);
                ((TextView)mView.findViewById(R.id.permission_layout_content_text2)).setText(getString(R.string.permission_sms_log_tab1));
            }

            ((TextView)mView.findViewById(R.id.permission_layout_steps_text)).setText(getString(R.string.permission_sms_settings_step));
            // The steps text stays hidden until showPermissionSettingsButton reveals it.
            mView.findViewById(R.id.permission_layout_steps_text).setVisibility( View.GONE);
            ((RoloButton)mView.findViewById(R.id.permission_layout_okay)).setText(getString(R.string.allow));
            if(!PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 110))
            {
                showPermissionSettingsButton();
            }

            mView.findViewById(R.id.permission_layout_okay).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The button's label holds the panel's state: while it reads Allow, a click
                    // requests permission 110 or switches to the settings label; after the switch,
                    // a click opens the app settings.
                    if ( ((RoloButton) v.findViewById( R.id.permission_layout_okay )).getText().toString().equalsIgnoreCase(
                            getString( R.string.allow ) ) )
                    {
                        if(PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 110)){
                            PermissionManager.getInstance().requestPermissions(RecentMessagesFragment.this, 110);
                        }else{
                            showPermissionSettingsButton();
                        }
                    }else{
                        Utilities.openAppSettings();
                    }
                }
            });
        }else{
            permissionLayout.setVisibility( View.GONE );
            rootContentLayout.setVisibility( View.VISIBLE );
            ((HomeActivityNew)getActivity()).actionButton.setVisibility( View.VISIBLE);
        }
    }

    /**
     * Relabelling the button is what makes the next click open app settings; the steps text
     * explains how.
     */
    private void showPermissionSettingsButton()
    {
        View mView = getView();
        if(mView != null){
            mView.findViewById(R.id.permission_layout_steps_text).setVisibility(View.VISIBLE);
            ((RoloButton)mView.findViewById(R.id.permission_layout_okay)).setText(getString(R.string.permission_popup_setting_button));
        }
    }

    private void showDeleteProgress(){
        if(getActivity() == null){
            return;
        }

        // One dialog is reused across deletes; it cannot be cancelled by the user and closes only
        // when the delete result arrives.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }

        progressDialog.setMessage(getString(R.string.del_msgs));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Reloads the whole thread list (code 266) unless a request is pending.
     */
    private void refreshSmsLog()
    {
        if(requestInFlight){
            Utilities.log(Log.WARN, "Not refreshing sms log, already req sent");
            return;
        }
        requestInFlight = true;
        new BackgroundTask( ApplicationNekt.getAppContext(), fetchListener, smsLogs, 266 )
                .executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    /**
     * Runs fetchUpdatedLogs on the main looper for message 301 and holds the fragment only weakly,
     * so a queued message does not keep it alive; once it is gone the message is dropped.
     */
    private static class UpdateHandler extends Handler
    {
        private final WeakReference<RecentMessagesFragment> activityRef;

        public UpdateHandler( RecentMessagesFragment activity )
        {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>( activity );
        }

        @Override
        public void handleMessage( Message msg )
        {
            switch ( msg.what )
            {
                case 301:
                    RecentMessagesFragment activity = activityRef.get();
                    if ( activity != null )
                    {
                        activity.fetchUpdatedLogs();
                    }
                    break;
            }
        }
    }

    @Override
    public void handle()
    {
        Utilities.log(Log.WARN, "onNewSMSReceived: New message received....");
        // A new handler per message posts the reload to the main looper, so fetchUpdatedLogs runs
        // there whatever thread calls handle().
        new UpdateHandler(RecentMessagesFragment.this).sendEmptyMessage(301);
    }

    @Override
    public void onError(String query)
    {

    }

    /** The list entered or left selection mode: its rows are drawn again with or without their check marks. */
    public void onSelectionModeChanged(ConversationListAdapter adapter, boolean selecting)
    {
        adapter.notifyDataSetChanged();
    }
}
