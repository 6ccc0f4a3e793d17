/*
 * Hosts the home tab's card feed in a RecyclerView and turns card actions into background tasks
 * whose results drive further page requests. Feed loads, pull-to-refresh and page requests share
 * one requestInFlight flag. While it is set, requestPage queues the page index in pendingPages,
 * and requestFeed and requestRefresh drop the call. Results routed through loadCallback reach
 * onTaskResult, which clears the flag and starts at most one follow-up request. Invite and
 * connection callbacks run their own tasks, update the card adapter and then request a page.
 */
package com.velsalin.rolo.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.ui.support.ConnUpdateHelper;
import com.velsalin.rolo.Notifications.TabNotificationManager;
import com.velsalin.rolo.Notifications.NotificationHelper;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.houseads.AdPlacement;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.analytics.FacebookAnalytics;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.contacts.ReloadListener;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.homefeed.FeedCardSet;
import com.velsalin.rolo.homefeed.FeedViewListener;
import com.velsalin.rolo.homefeed.HomeFeedCallback;
import com.velsalin.rolo.homefeed.HomeFeedManager;
import com.velsalin.rolo.calllog.Listeners.ActionListener;
import com.velsalin.rolo.calllog.Listeners.CancelListener;
import com.velsalin.rolo.calllog.Listeners.PanelListener;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactSummary2;
import com.velsalin.rolo.model.LabelEntry;
import com.velsalin.rolo.model.LabeledValue;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.dialogs.InviteSmsDialog;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.activities.ActivityAccountsAuth;
import com.velsalin.rolo.ui.activities.ActivityConnectionsList;
import com.velsalin.rolo.ui.activities.ActivityMergeResult;
import com.velsalin.rolo.ui.activities.ActivityPostReq;
import com.velsalin.rolo.ui.activities.ActivityPostResp;
import com.velsalin.rolo.ui.activities.ActivityTransparent;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.support.BackupObserver;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.ui.support.EndlessScrollListener;
import com.velsalin.rolo.ui.support.HomeFeedAdapter;
import com.velsalin.rolo.ui.support.MarkerInterface;
import com.velsalin.rolo.ui.support.QueuedConnRequestHelper;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.views.CustomLayoutManager;
import com.velsalin.rolo.ui.views.CustomRecyclerView;
import com.velsalin.rolo.ui.views.CustomLoadingView;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.ConnUtils;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class HomeFragment extends ContactFragmentBase implements LifecycleListener, ReloadListener,
        CancelListener, FeedViewListener, HomeFeedCallback, BackupObserver, MarkerInterface {

    private static String TAG = "(FragmentHome):";

    /**
     * Assigned in onViewCreated and kept so the RecyclerView's layout manager can be reached after
     * setup.
     */
    CustomLayoutManager layoutManager;
    private RelativeLayout loadingLayout;
    private CustomLoadingView loadingView;
    /**
     * Kept as a field so onDestroy can remove the same decoration instance it added.
     */
    private SpacingItemDecoration itemDecoration;

    public int page = 1;
    private int pendingIndex = -1;
    private int pendingType = -1;
    private long pendingId = -1;
    private int pendingCode = -1;
    /**
     * Its spinner is stopped by requestRefresh when a request is already running, by onTaskResult
     * for reference 52, and when the feature check in the refresh listener fails.
     */
    SwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    /**
     * Created in onViewCreated; every invite and connection callback below dereferences it, so
     * they assume the view has been created.
     */
    public HomeFeedAdapter cardAdapter;
    private DialogHelper inviteDialog = null, connDialog = null;
    ListEntry feedItem = null;
    /**
     * Wraps the current AdHolder in a ListEntry, set only through setAdItem; the payload is cast
     * back to AdHolder wherever it is read.
     */
    ListEntry adHolder = null;

    /**
     * Thin wrapper so every adapter refresh in this class goes through Utilities.refreshAdapter
     * with the same changed flag and change-flag arguments.
     */
    private void applyAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, boolean hasChanged, int changeFlag) {
        Utilities.refreshAdapter(adapter, hasChanged, changeFlag);
    }

    /**
     * Created with the no-argument constructor, so messages are handled on the looper of the
     * thread that builds the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0x000a) {
                NotificationHelper.getInstance().notifyCallback();
            } else if (msg.what == 0x000b) {
                // Starting an activity from the application context rather than an Activity
                // requires FLAG_ACTIVITY_NEW_TASK; any failure here is logged and swallowed.
                try {
                    Intent intent = new Intent(ApplicationNekt.getAppContext(), ActivityTransparent.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.putExtra("BG_IMAGE", R.drawable.become_beta_tester);
                    ApplicationNekt.getAppContext().startActivity(intent);
                } catch (Exception e) {
                    Utilities.log(Log.WARN, "Exception when redirect to ActivityTransparent - " + e.getLocalizedMessage());
                }
            }
        }
    };

    /**
     * The 300 ms delay means a load that finishes quickly never shows the spinner: hideLoading
     * sets loadingDismissed first and the posted runnable then does nothing.
     */
    private void showLoadingDelayed(View view) {
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading_layout);
        loadingView = (CustomLoadingView) view.findViewById(R.id.loading_view);

        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loadingDismissed) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingView.startLoading();
                }
            }
        }, 300);
    }

    /**
     * Takes the list of Section entries produced by the lookup task in onFeedRemoved. A non-empty
     * list first asks Utilities for a receiver number. If one is found the invite is routed
     * straight away; otherwise the user picks a recipient from a dialog. A null or empty list tags
     * the card with error 348 and requests page 5.
     */
    private void handleInviteList(Object result, final ContactItem contact, final Object payload) {

        ArrayList<Section> list = (ArrayList<Section>) result;
        if (list != null && list.size() != 0) {
            String phoneNo = Utilities.getReceiverPhoneNumber(list, true);
            if (!Utilities.isEmpty2(phoneNo)) {
                routeInvite(phoneNo, contact, payload);
            } else {

                // Picking a recipient sends a connection request to that section and invites its
                // identifier; the other action tags the card with code 215 as not sent and
                // requests page 6.
                Utilities.showRecipientDialog(getActivity(), list, new ActionListener() {
                    @Override
                    public void onBind(Section section) {
                        sendConnRequest(section);
                        routeInvite(section.getIdentifier(), contact, payload);
                    }

                    @Override
                    public void onAction() {
                        int errorCode = 215;
                        String errorMessage = ConnUtils.getErrorMessage(errorCode);
                        logInfo("(RoloInviteRequest) " + errorMessage);

                        cardAdapter.removeInviteeWithTag(payload, errorCode, "Invite not sent");
                        requestPageFor(6, payload);
                    }
                }, false);
            }
        } else {
            int errorCode = 348;
            String errorMessage = ConnUtils.getErrorMessage(errorCode);
            logInfo("(RoloInviteRequest) " + errorMessage);

            cardAdapter.removeInviteeWithTag(payload, errorCode, errorMessage);
            requestPageFor(5, payload);
        }
    }

    /**
     * The task result is an Object[] whose first element is an int response code. Zero counts as
     * success: the number is queued and the invitee card removed. Any other code tags the card
     * with the matching invite message and requests page 6.
     */
    private void handleInviteResult(Object result, final String phoneNo, final Object payload) {
        int response = (int) ((Object[]) result)[0];
        if (response == 0) {
            AnalyticsTracker.getInstance().trackEvent("home_carousel_sms_invite_to_rolo");
            QueuedConnRequestHelper.addPhoneNo(phoneNo);
            cardAdapter.removeInvitee(payload);
        } else {
            AnalyticsTracker.getInstance().trackEvent("home_carousel_sms_invite_to_rolo_cancelled");

            cardAdapter.removeInviteeWithTag(payload, response, Utilities.getInviteResultMessage(response));
            requestPageFor(6, payload);
        }
    }

    /**
     * Premium users send the invite directly through a background task; others get the SMS dialog,
     * whose two callbacks mirror the success and failure branches of handleInviteResult.
     */
    private void routeInvite(String phoneNo, ContactItem contact, Object payload) {
        if (Utilities.isPremiumEnabled()) {
            sendInvite(phoneNo, contact, payload);
        } else {
            showInviteDialog(phoneNo, contact, payload);

        }
    }

    /**
     * A single gate shared by requestFeed, requestRefresh and requestPage; only onTaskResult
     * clears it.
     */
    private boolean requestInFlight = false;

    /**
     * Unlike requestPage this does not queue: a second refresh while one is running is dropped and
     * the spinner is stopped so it does not keep spinning.
     */
    private void requestRefresh(boolean background) {
        if (requestInFlight) {
            refreshLayout.setRefreshing(false);
            return;
        }
        new BackgroundTask(ApplicationNekt.getAppContext(), loadCallback,
                background, 52).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        requestInFlight = true;
    }

    /**
     * Passes {phoneNo, null} to the task; the result handler is given the card payload (named
     * receiver here), not the ContactItem.
     */
    private void sendInvite(final String phoneNo, final ContactItem payload, final Object receiver) {
        new BackgroundTask(getContext(), new ValueCallback() {
            @Override
            public void onResult(Object result, int custom) {
                handleInviteResult(result, phoneNo, receiver);
            }
        }, new Object[]{phoneNo, null}, 317).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the add-contact data from the connection's name, inviter phone and hint. Only a
     * non-null response continues to acceptConnection, so a failed add never accepts the request.
     */
    private void addContactAndAccept(final Connection connection) {
        String fullName = connection.getContactName();
        String destNo = connection.getInviterPhone();
        String destNetwork = connection.getHint();
        LabeledValue addContactData = new LabeledValue(fullName, destNo, destNetwork);

        BackgroundTask addContact = new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object response, int errorCode) {
                if (response != null) {
                    logInfo("add contact request from connection accept. result: " + (boolean) response);
                    AnalyticsTracker.getInstance().trackEvent("conn_add_ctc_and_accept_invite_home_tab");
                    acceptConnection(connection);
                }
            }
        }, addContactData, 85);
        addContact.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void logInfo(String errorMessage) {
        Utilities.log(Log.WARN, "---> " + TAG + errorMessage);
    }

    /**
     * Without an attached activity no dialog can be shown, so the call only logs and the card
     * stays as it was.
     */
    private void showInviteDialog(final String phoneNo, ContactItem contact, final Object data) {
        if (getActivity() != null) {
            InviteSmsDialog inviteSmsDialog = new InviteSmsDialog(getActivity(), contact, phoneNo, new PanelListener() {
                @Override
                public void onShow() {
                    int errorCode = 215;
                    String errorMessage = ConnUtils.getErrorMessage(errorCode);
                    logInfo("(RoloInviteRequest) " + errorMessage);

                    //Canceled Invite to Rolo
                    AnalyticsTracker.getInstance().trackEvent("home_carousel_sms_invite_to_rolo_cancelled");

                    cardAdapter.removeInviteeWithTag(data, errorCode, "Invite not sent");
                    requestPageFor(6, data);
                }

                @Override
                public void onHide() {
                    //Invite to Rolo completed
                    AnalyticsTracker.getInstance().trackEvent("home_carousel_sms_invite_to_rolo");
                    QueuedConnRequestHelper.addPhoneNo(phoneNo);
                    cardAdapter.removeInvitee(data);
                }
            });
            inviteSmsDialog.show();
        } else {
            Utilities.log(Log.WARN, "Home: getActivity is null!!");
        }
    }

    /**
     * Wraps the connection in a LabelEntry with 5, the value onConnectionRemoved replaces with 4.
     * Whatever the response, the result handler starts the sync service and requests page 2.
     */
    private void acceptConnection(final Connection connection) {
        logInfo("accepting connection: " + connection.getContactName());

        LabelEntry tag = new LabelEntry(connection, 5);
        BackgroundTask acceptConn = new BackgroundTask(getActivity(), new ValueCallback() {
            @Override
            public void onResult(Object response, int errorCode) {
                AnalyticsTracker.getInstance().trackEvent("conn_acc_from_home_tab");
                Utilities.startSyncService2();
                requestPageFor(2, connection);
            }
        }, tag, 287);
        acceptConn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The index argument is not read. The card set is rebuilt from adHolder and feedItem, and a
     * null set leaves the adapter unchanged. With an ad present, the ad entry's flags go to the
     * adapter refresh along with offsetRequired; without one the refresh uses false and -1.
     */
    public void refreshCardAt(int index, boolean offsetRequired) {
        FeedCardSet cardSet = HomeFeedManager.getInstance().buildCardSet(adHolder, feedItem);
        if (cardSet != null) {
            cardAdapter.setSources(cardSet);
            if (adHolder != null) {
                applyAdapter(cardAdapter, offsetRequired, adHolder.getFlags());
            } else {
                applyAdapter(cardAdapter, false, -1);
            }
        }
    }

    /**
     * Silently skipped while another request runs; onViewCreated relies on this call setting the
     * flag so that the following requestPage(1, this) is queued behind it.
     */
    private void requestFeed(int logFlag) {
        if (requestInFlight) {
            return;
        }
        new BackgroundTask(ApplicationNekt.getAppContext(), loadCallback,
                logFlag, 55).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        requestInFlight = true;
    }

    /**
     * Passes a null callback, so nothing in this class learns the outcome of the connection
     * request.
     */
    public void sendConnRequest(Section receiver) {
        new BackgroundTask(ApplicationNekt.getAppContext(), null,
                receiver, 158).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home_tab_layout, null);

        return view;
    }

    private boolean loadingDismissed = false;

    /**
     * Sets loadingDismissed before the visibility check so a still-pending delayed show is
     * cancelled even when the layout is not yet visible.
     */
    private void hideLoading() {
        loadingDismissed = true;
        if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);

            if (loadingView != null) {
                loadingView.stopLoading();
            }

            if (recyclerView != null) {
                // Fades the list from 0.3 to full opacity over 300 ms as the spinner disappears.
                ObjectAnimator animator = ObjectAnimator.ofFloat(recyclerView, "alpha", 0.3f, 1f);
                animator.setDuration(300);
                animator.start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recyclerView.clearAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

        }
    }

    /**
     * Assigned in onViewCreated and cleared in onDestroy; each BackgroundTask receives whatever
     * value the field holds when the task is constructed.
     */
    private ValueCallback loadCallback;

    public void requestPageFor(int index, Object data) {
        requestPage(index, data);
    }

    /**
     * Reached for every result delivered through loadCallback. Trace after onViewCreated: the 55
     * result clears the flag, refreshes the adapter and calls requestRefresh(false), which sets
     * the flag again, so the queued page 1 waits. The 52 result then stops the spinner and, with
     * the flag clear, dispatches page 1. Reference 140 chains to page 8.
     */
    public void onTaskResult(Object result, int reference) {
        hideLoading();
        requestInFlight = false;
        if (reference == 55) {
            if (result != null) {
                applyAdapter(cardAdapter, false, -1);
            }
            requestRefresh(false);

        } else if (reference == 52) {
            refreshLayout.setRefreshing(false);
        } else if (reference == 140) {
            requestPage(8, null);
        }
        // Only one queued index is started per result; the next one waits for that request's own
        // result.
        if (!requestInFlight && !pendingPages.isEmpty()) {
            requestPage(pendingPages.remove(0), null);
        }
    }

    @Override
    public void onReload() {
        // Shares the in-flight gate, so a reload during another request is dropped rather than
        // queued.
        requestFeed(17);
    }

    @Override
    public void onCountChanged(int filterType) {
        Intent intent = new Intent(getActivity(), ActivityAccountsAuth.class);
        intent.putExtra("FILTER_TYPE", filterType);
        startActivity(intent);
    }

    /**
     * Holds page indexes in request order and may contain duplicates; the data argument of
     * requestPage is not kept.
     */
    private final ArrayList<Integer> pendingPages = new ArrayList<>();

    /**
     * Only the index reaches the task; the data argument is not forwarded. Example: while a feed
     * load is running, requestPage(7, null) appends 7 and returns, and 7 is sent later with null.
     */
    public void requestPage(int index, Object data) {
        if (requestInFlight) {
            pendingPages.add(index);
            return;
        }
        new BackgroundTask(ApplicationNekt.getAppContext(), loadCallback,
                index, 61).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        requestInFlight = true;
    }

    /**
     * Exits early when there is no host activity, when the home ad preference (default true) is
     * off, or before the stored KEY_AD_HOME_AFTER time. A paying or free-premium user with an ad
     * has it cleared and the adapter notified. With no ad a new one is fetched. A placeholder
     * whose inner payload is an AdPlacement is swapped for a resolved item only when the fresh
     * fetch is also an AdPlacement. Any other non-null payload is kept.
     */
    private void refreshAdIfApplicable() {
        Utilities.log(Log.WARN, "REF ===================== refreshAdIfApplicable");
        HomeActivityNew activity = (HomeActivityNew) getActivity();
        if (activity == null) {
            return;
        }

        if (!AppPreferences.getBoolean2("KEY_AD_HOME_ENABLED", true)) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now < AppPreferences.getLong2("KEY_AD_HOME_AFTER")) {
            Utilities.log(Log.WARN, "=========== Ad not enabled now " + now + " " + AppPreferences.getLong2("KEY_AD_HOME_AFTER"));
            return;
        }

        boolean userPaid = false;
        if (PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium()) {
            userPaid = true;
        }

        AdHolder adHolderAd = null;
        if (userPaid && adHolder != null) {
            adHolder = null;
            Utilities.log(Log.WARN, "REF ===================== USER PAID, clearing ad");
            setAdItem((AdHolder) null);
            cardAdapter.notifyDataSetChanged();
            return;
        } else if (adHolder == null) {
            adHolderAd = getItem(-1);
        } else {
            // A placeholder ad is still shown: try to load a real one in its place
            if (adHolder.getPayload() != null
                    && ((AdHolder) adHolder.getPayload()).getPayload() != null
                    && ((AdHolder) adHolder.getPayload()).getPayload() instanceof AdPlacement) {
                adHolderAd = getItem(-1);
                if (adHolderAd != null && adHolderAd.getPayload() instanceof AdPlacement) {
                    adHolderAd = resolveItem((AdHolder) adHolder.getPayload(), -1);
                }
            } else if (adHolder.getPayload() != null) {
                return;
            }
        }

        // setAdItem only stores the entry; the cards change when refreshCardAt next rebuilds the
        // card set.
        if (adHolderAd != null) {
            setAdItem(adHolderAd);
        }
    }

    @Override
    public void onItemUpdated(ParsedProfileInfo parsedQuestion, boolean keyboardNeeded) {
        // The intent is only started when the summary's primary value exists; otherwise a panic
        // log is written and nothing opens.
        Intent intent = new Intent(getActivity(), ActivityPostResp.class);

        if (parsedQuestion != null && parsedQuestion.getSummary() != null && parsedQuestion.getSummary().getPrimary() != null) {
            intent.putExtra("obj_conn_help_req", parsedQuestion.getSummary().getPrimary());
            intent.putExtra("bool_conn_help_req_show_kb", keyboardNeeded);

            startActivity(intent);
        } else {
            Utilities.logPanic("FragmentHome.redirectToPostResp: parsed qn null");
        }
    }

    @Override
    public void onFeedAdded(final ContactItem contact, final Object data) {

        // A non-zero status and a missing account uuid both end with the connection error dialog
        // and no task.
        int connectionStatus = ConnUtils.checkConnectionStatus(contact);
        if (connectionStatus != 0) {
            ConnUtils.showConnectionError(getContext(), connectionStatus);
        } else {
            String devID = ConnUtils.getAccountUuid(contact);
            if (devID == null) {
                ConnUtils.showConnectionError(getContext(), connectionStatus);
            } else {
                new BackgroundTask(getContext(), new ValueCallback() {
                    @Override
                    public void onResult(Object result, int errorCode) {
                        // Page 4 is requested here and again by handleConnInitResp on failure; the
                        // two requests go through requestPage's queue one after the other.
                        AnalyticsTracker.getInstance().trackEvent("home_carousel_sent_conn_req");
                        requestPageFor(4, data);
                        handleConnInitResp(result, data);
                    }
                }, new ContactSummary2(devID), 285).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onFeedNamed(ContactItem contact, String inputName) {
        Utilities.openProfileFromFragment(this, contact, inputName);

    }

    @Override
    public void onFeedRemoved(final ContactItem contact, final Object payload) {
        // Uses the serial executor, so these lookups run one at a time in submission order, unlike
        // the thread-pool tasks elsewhere in this class.
        new BackgroundTask(getContext(), new ValueCallback() {
            @Override
            public void onResult(Object result, int reference) {
                handleInviteList(result, contact, payload);
            }
        }, contact, 157).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onUuidChanged(String id) {
        Object[] params = {id, true};
        AnalyticsTracker.getInstance().trackEvent("follow_from_carousel");
        // Submitted through loadCallback without setting requestInFlight, yet its result still
        // goes through onTaskResult, which hides loading and clears the flag.
        new BackgroundTask(ApplicationNekt.getAppContext(), loadCallback,
                params, 245).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onConnectionAdded(Connection item) {

        if (item != null && item.isValid()) {
            // Equivalent to "contact unknown or not present": those cases add the contact first
            // and accept inside its callback, and a known, present contact is accepted directly.
            if (!item.isContactKnown() || (item.isContactKnown() && !item.hasContact())) {
                addContactAndAccept(item);
            } else {
                acceptConnection(item);
            }
        }
    }

    @Override
    public void onConnectionRemoved(final Connection item) {
        if (item != null && item.isValid()) {
            logInfo("rejecting connection request: " + item.getConnectionId());
            // Same request shape as acceptConnection but with 4 and task 289; the result is
            // ignored apart from analytics and the page 3 request.
            LabelEntry tag = new LabelEntry(item, 4);
            new BackgroundTask(getActivity(), new ValueCallback() {
                @Override
                public void onResult(Object response, int errorCode) {
                    AnalyticsTracker.getInstance().trackEvent("conn_decline_from_home_tab");
                    requestPageFor(3, item);
                }
            }, tag, 289).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void handleConnInitResp(Object result, Object data) {
        // 9999 is the fallback when the task returns null, so a null result takes the failure
        // path. Example: {0} adds the invitee card; null looks up the message for 9999, tags the
        // card and requests page 4.
        int errorCode = 9999;

        if (result != null) {
            errorCode = (int) ((Object[]) result)[0];
        }
        if (errorCode == 0) {
            logInfo("(handleConnInitResp): conn successfully initiated");
            cardAdapter.addInvitee(data);
        } else {
            String errorMessage = ConnUtils.getErrorMessage(errorCode);
            logInfo("(handleConnInitResp) " + errorMessage);

            cardAdapter.addInviteeWithTag(data, errorCode, errorMessage);
            requestPageFor(4, data);
        }
    }


    /**
     * Wraps a non-null AdHolder in a new ListEntry that copies its position; null clears the
     * entry. The adapter is not touched.
     */
    public void setAdItem(AdHolder adHolder) {
        if (adHolder == null) {
            this.adHolder = null;
        } else {
            this.adHolder = new ListEntry();
            this.adHolder.setPayload(adHolder);
            this.adHolder.setPosition(adHolder.getPosition());
        }
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onCancel() {
        // The card rebuild runs on the UI thread because this callback may arrive from elsewhere.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshCardAt(12, false);
                    requestPage(12, null);
                }
            });
        } else {
            Utilities.log(Log.WARN, "getactivity null in Phone number verify listener");
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onComplete() {

    }

    public void onDismissed() {

    }

    @Override
    public void onStart3() {
        FacebookAnalytics.getInstance().shareAppInvite(getActivity());
    }

    @Override
    public void onTourRequested() {
        Utilities.openTour(getActivity());
        // Page 10 is requested after the tour opens, and is queued if a request is running.
        requestPage(10, null);
    }

    @Override
    public void onBadgeChanged(int count) {
        // The count argument is not read; any badge change marks the connection intro as seen.
        HomeFeedManager.getInstance().markConnIntroSeen();
    }

    @Override
    public void onLoaded() {
        startActivity(new Intent(getActivity(), ActivityPostReq.class));
    }

    @Override
    public void onError() {
        startActivity(new Intent(getActivity(), ActivityConnectionsList.class));
    }

    @Override
    public void onFeedsChanged() {
        // Posted to the UI thread because adapter and view changes must happen there;
        // getActivity() is called without a null check.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                refreshCardAt(18, false);
            }
        });
    }

    @Override
    public void onRefreshRequested() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cardAdapter.refreshMergeCards();
            }
        });
    }

    @Override
    public void onRefresh() {
        startActivity(new Intent(getActivity(), ActivityMergeResult.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Utilities.log(Log.WARN, "req " + requestCode + " result " + resultCode);

        // Returning from the overlay permission settings screen
        if (requestCode == 1619) {
            // When the permission is granted, caller-id state is stored and page 9 requested; a
            // refusal is only logged.
            if (PermissionHelper.canDrawOverlays()) {
                AppPreferences.setCallerIdState(true);
                requestPage(9, null);
            } else {
                Utilities.log(Log.WARN, "Overlay permission not granted from settings....");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Re-registers this fragment with the feed manager, tab notifications and sync manager that
     * onPause removes, then requests page 7 and re-checks the ad. The stored ad payload goes to
     * onItemDeselected here and to onItemSelected in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adHolder != null) {
            super.onItemDeselected((AdHolder) adHolder.getPayload());
        }

        TabNotificationManager.getInstance().resetTab(0);

        // The tip status is updated only when its limit is reached and the stored system setup
        // value is at least 109.
        if (TipManager.getInstance().isLimitReached("KEY_TIPS_CALLLOG_HOME_SETUP")) {
            if (AppPreferences.getSystemSetup() >= 109) {
                TipManager.getInstance().updateStatus("KEY_TIPS_CALLLOG_HOME_SETUP", 25);
            }
        }

        HomeFeedManager.getInstance().setListener(this);
        TabNotificationManager.getInstance().addSubscriber(this);
        requestPage(7, null);
        Utilities.logInfo("REF fraghome onresume");
        SyncManager.getInstance().register(this);
        refreshAdIfApplicable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The stored ad is handed back to the base class through addItem before the view
        // references are released.
        if (adHolder != null) {
            super.addItem((AdHolder) adHolder.getPayload());
        }
        loadCallback = null;
        // Uses recyclerView without a null check, so it relies on onViewCreated having run.
        // Removing the decoration, listeners and adapter drops the RecyclerView's references to
        // objects that capture this fragment.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.clearOnScrollListeners();
        recyclerView.setAdapter(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adHolder != null) {
            super.onItemSelected((AdHolder) adHolder.getPayload());
        }

        // Listeners are removed from five managers, including ContactCache and ContactSyncManager,
        // which onResume does not add to.
        ContactCache.getInstance().removeListener(this);
        ContactSyncManager.getInstance().removeListener(this);
        HomeFeedManager.getInstance().removeListener(this);
        TabNotificationManager.getInstance().removeSubscriber(this);
        SyncManager.getInstance().unregister();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachController(1, this);

        recyclerView = (CustomRecyclerView) view.findViewById(R.id.recyclerview);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);


        int actionBarHeight = (int) getResources().getDimension(R.dimen.action_bar_height);
        // The pull-to-refresh spinner travels from the top down to twice the action bar height.
        refreshLayout.setProgressViewOffset(false, 0, actionBarHeight * 2);
        layoutManager = new CustomLayoutManager(ApplicationNekt.getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        // Casts the host to HomeActivityNew to toggle its toolbar, so this fragment expects to
        // live in that activity.
        recyclerView.addOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onShowRequested() {
                ((HomeActivityNew) getActivity()).showToolbar();
            }

            @Override
            public void onHideRequested() {
                ((HomeActivityNew) getActivity()).hideToolbar();
            }

            @Override
            public void onScrollStateChange(RecyclerView recyclerView, int newState) {

            }
        });
        cardAdapter = new HomeFeedAdapter(ApplicationNekt.getAppContext(), this);
        cardAdapter.setCallbacks(this);

        Resources resources = ApplicationNekt.getAppContext().getResources();
        // Spacing uses three dimensions: low margin, feed header row size, and action bar height
        // plus medium margin.
        itemDecoration = new SpacingItemDecoration(
                (int) resources.getDimension(R.dimen.low_margin),
                (int) resources.getDimension(R.dimen.feed_header_row_text_row_size),
                (int) resources.getDimension(R.dimen.action_bar_height) + (int) resources.getDimension(R.dimen.med_margin));

        // A null item animator means adapter refreshes redraw cards without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(cardAdapter);
        recyclerView.addItemDecoration(itemDecoration);
        // Must be assigned before requestFeed(7) below, because the task keeps the callback value
        // it is constructed with; assigning it afterwards would give that first load no callback.
        loadCallback = new ValueCallback() {
            @Override
            public void onResult(Object result, int reference) {
                onTaskResult(result, reference);
            }
        };

        requestFeed(7);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When ConnUpdateHelper reports the feature disabled, the gesture only stops the
                // spinner and no request is made.
                if (ConnUpdateHelper.isFeatureDisabled()) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                requestRefresh(true);
            }
        });
        // Queued behind the feed load started above and sent after that load and its chained
        // refresh have returned.
        requestPage(1, this);
        // Runs last, so the delayed spinner's 300 ms wait starts only after the first requests
        // have been submitted.
        showLoadingDelayed(view);
    }
}
