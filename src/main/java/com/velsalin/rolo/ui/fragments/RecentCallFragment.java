/*
 * Runs the recent-calls list screen. It starts numbered BackgroundTask requests, and each result
 * returns through taskListener into onCallLogResponse, which updates callLogs and the adapter
 * rows. buildListItems turns the ProfileItem list into adapter rows and may put a tip or
 * placeholder at index 0 and an ad row at adPosition. tipShown and adPosition record those
 * insertions so the selection handlers can map adapter rows back to callLogs indices.
 * requestPending keeps list-loading and delete requests from overlapping. The screen also gates on
 * call-log permission, can offer a restore prompt that may need the app to become the default SMS
 * app, and reacts to call-end, scroll and lifecycle callbacks.
 */
package com.velsalin.rolo.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.Notifications.TabNotificationManager;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.houseads.AdPlacement;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.CallEndListener;
import com.velsalin.rolo.contacts.CallStateManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Conversation;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.TipCard;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.RestoreProgressDialog;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.activities.ActivityContactPicker;
import com.velsalin.rolo.ui.activities.ActivitySendContactInfoV2;
import com.velsalin.rolo.ui.activities.CoachActivity;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.dialogs.ChooserDialogHelper;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.ui.support.BackupObserver;
import com.velsalin.rolo.ui.support.CallLogAdapter;
import com.velsalin.rolo.ui.support.DoneListener;
import com.velsalin.rolo.ui.support.EmptyPlaceholder;
import com.velsalin.rolo.ui.support.EndlessScrollListener;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.ui.views.CustomLoadingView;
import com.velsalin.rolo.ui.views.CustomRecyclerView;
import com.velsalin.rolo.ui.views.DividerDecoration;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentCallFragment extends ContactFragmentBase implements LifecycleListener, CallEndListener, BackupObserver {
    /**
     * Message code that makes handler run the restore-popup check. It is public and not final, so
     * any code that can see the class can read or reassign it.
     */
    public static int REFRESH_WHAT = 200;
    /**
     * Message code on which handler turns list scrolling back on.
     */
    private static final int WHAT_COACH_DONE = 10;
    /**
     * The ad row that buildListItems inserts. adPosition is its adapter index and stays -1 until
     * an ad has been placed.
     */
    AdHolder ad = null;
    int adPosition = -1;
    /**
     * True while the swipe coach activity is up. buildListItems adds no tip card while it is set,
     * and onResume clears it when the fragment returns to the front.
     */
    public boolean swipeCoachShowing = false;
    /**
     * True when the last buildListItems put a tip card at row 0. The row-to-callLogs conversions
     * then subtract one more.
     */
    boolean tipShown = false;
    /**
     * 3 is the contact-picking mode used by pickContact and by the picker toolbar setup in
     * onResume. 1 makes onResume schedule the delayed refresh.
     */
    public int mode = 1;
    private View permissionView;
    private View contentView;
    private RelativeLayout loadingLayout;
    private CustomLoadingView loadingView;
    public CallLogAdapter adapter;
    private CustomRecyclerView recyclerView;
    private SpacingItemDecoration bottomDecoration;
    private boolean showFab = true;
    private String pendingAction;
    private Object pendingTarget;
    private DialogHelper2 notesLauncher;
    /**
     * Compared with HomeActivityNew.currentTab in scheduleDelayedRefresh.
     */
    private int requiredTab = 1;
    /**
     * Set when a list or delete request is started. It is cleared at the top of onCallLogResponse
     * for every action, so the next request can go out.
     */
    public boolean requestPending = false;
    /**
     * Cursor sent with each full fetch through setLastActivity. It starts at 0 and is replaced by
     * the second element of every action 35 result.
     */
    private long lastCallLogId = 0;
    /**
     * Data rows only, without tip or ad. Adapter row indices differ from indices here by the
     * offsets recorded in tipShown and adPosition.
     */
    public ArrayList<ProfileItem> callLogs;
    private ValueCallback taskListener;
    LinearLayoutManager layoutManager;
    /**
     * Restore summary filled in by needsRestorePrompt. These stay -1 until parsed and are then
     * shown by the countdown dialog.
     */
    private int smsCount = -1;
    private int callLogCount = -1;
    private long lastSyncTime = -1;
    /**
     * Becomes non-null when the restore popup is created, and only onDestroy sets it back to null.
     * So showRestorePopup opens it at most once per fragment instance.
     */
    private DialogHelper restorePopup = null;
    /**
     * Set once data has been shown. The delayed spinner runnable in initLoadingViews reads it so
     * the spinner never appears after the list is already visible.
     */
    private boolean loadingHidden = false;

    /**
     * Marks loading as done. If the spinner layout is visible, it hides the layout, stops the
     * spinner and fades the list from 30% to full opacity over 300 ms. If the data arrived within
     * the 300 ms spinner delay, the layout was never shown, so only the flag is set and no fade
     * runs.
     */
    private void hideLoadingAndShowList() {
        loadingHidden = true;
        if(loadingLayout != null) {
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                loadingLayout.setVisibility(View.GONE);
                if(loadingView != null) {
                    loadingView.stopLoading();
                }
                if(recyclerView != null) {
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(recyclerView, "alpha", 0.3f, 1f);
                    animator.setDuration(300);
                    animator.start();
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Clears the list's animation once the fade has finished.
                            recyclerView.clearAnimation();
                        }
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Second scroll listener, added at the end of onViewCreated. It hides or shows the home
     * activity's bars as the list scrolls, except while adapter.actionMode is 12. It marks the
     * adapter as scrolling on every scroll-state change.
     */
    public EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public void onHideRequested() {
            if(adapter.actionMode != 12) {
                ((HomeActivityNew) getActivity()).hideOnScroll();
            }
        }

        @Override
        public void onShowRequested() {
            if(adapter.actionMode != 12) {
                ((HomeActivityNew) getActivity()).showOnScroll();
            }
        }

        @Override
        public void onScrollStateChange(RecyclerView recyclerView, int newState) {
            adapter.setScrolling(true);
        }
    };

    /**
     * Requests a full page with action 35, passing the rows already held plus lastCallLogId as the
     * cursor. In onCallLogResponse the returned list replaces callLogs as a whole. Nothing happens
     * while another request is pending.
     */
    private void fetchCallLogs() {
        if(requestPending) {
            return;
        }
        Utilities.log(Log.WARN, "Calllog: FETCH_RECENT_CALL_LOGS req sent");
        Conversation conversation = new Conversation();
        // A null or empty list sends no recipients, so the very first fetch carries only the
        // cursor of 0.
        if(callLogs != null && callLogs.size() > 0) {
            conversation.setRecipients(callLogs);
        }
        conversation.setLastActivity(lastCallLogId);
        BackgroundTask task = new BackgroundTask(getActivity(), taskListener, conversation, 35);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        requestPending = true;
    }

    /**
     * Returns true only when the app is not the default SMS app and SmsController says its
     * default-app tooltip should show. When the app is the default, the tooltip state is reset and
     * false is returned.
     */
    private boolean hasPendingPromo() {
        if(SmsController.getInstance().isDefaultSmsApp()) {
            SmsController.getInstance().resetDefaultTooltip();
        }
        else {
            return SmsController.getInstance().shouldShowDefaultTooltip();
        }
        return false;
    }

    /**
     * Reloads the list after a block or unblock succeeded, using action 265. It passes the
     * application context instead of getActivity(). It is skipped while another request is
     * pending.
     */
    private void refetchCallLogsAfterBlock() {
        if(requestPending) {
            Utilities.log(Log.WARN, "Not refreshing call log, already req sent");
            return;
        }
        requestPending = true;
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), taskListener, callLogs, 265);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * needsRestorePrompt must run first because it fills smsCount, callLogCount and lastSyncTime,
     * which the popup displays. Only premium users, or users with free premium from referral, get
     * the popup. For everyone else the canceled flag is stored, so later checks return false right
     * away.
     */
    private void checkRestorePopup() {
        if (needsRestorePrompt()) {
            boolean isSubscribed = PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium();
            if (isSubscribed) {
                BackupController.getInstance().setRestoreWaitingUserConfirmation(true);
                showRestorePopup();
            }
            else {
                AppPreferences.putBoolean("is_restore_already_canceled_by_user", true);
                Utilities.logInfo("Not a subscribed user -- skip restore popup display");
            }
        }
    }

    private void onRestoreCheckMessage() {
        checkRestorePopup();
    }

    /**
     * Built with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that creates the fragment. Messages that arrive when the fragment has no activity are
     * dropped before any view or activity access.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(getActivity() == null) {
                return;
            }
            if(msg.what == 11) {
                // Message 11 is ignored
            }
            else if(msg.what == REFRESH_WHAT) {
                onRestoreCheckMessage();
            }
            else if(msg.what == WHAT_COACH_DONE) {
                recyclerView.setScrollingEnabled(true);
            }
        }
    };

    /**
     * Action 282. Its Boolean result becomes adapter.refreshing in onCallLogResponse.
     */
    private void fetchCallLogFlag() {
        BackgroundTask task = new BackgroundTask(getActivity(), taskListener, null, 282);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns at once when the home activity is on a tab other than requiredTab. Otherwise it
     * posts message 11 to handler after 300 ms.
     */
    private void scheduleDelayedRefresh() {
        if(getActivity() != null && ((HomeActivityNew) getActivity()).currentTab != requiredTab) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(11);
            }
        };
        handler.postDelayed(runnable, 300);
    }

    /**
     * The spinner is shown only after 300 ms, and only if loadingHidden is still false. A fetch
     * that finishes sooner never flashes it.
     */
    private void initLoadingViews(View view) {
        loadingLayout = (RelativeLayout) view.findViewById(R.id.newLoadingLayout);
        loadingView = (CustomLoadingView) view.findViewById(R.id.custom_loading_view);

        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!loadingHidden) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingView.startLoading();
                }
            }
        }, 300);
    }

    /**
     * Puts an EmptyPlaceholder at index 0, creating the list when it is null, and returns the same
     * list it changed.
     */
    private ArrayList<Object> addHeaderItem(ArrayList<Object> items) {
        if(items == null) {
            items = new ArrayList<>();
        }
        EmptyPlaceholder placeholder = new EmptyPlaceholder();
        items.add(0, placeholder);
        return items;
    }

    /**
     * Reads the stored restore metadata JSON, which holds sms, calllogs and lastsync as strings.
     * optString gives an empty string for a missing key, parsing that throws
     * NumberFormatException, and the catch then returns false. Example: sms "0" and calllogs "12"
     * return true, because one count is above zero. The last sync time is saved even when both
     * counts are zero.
     */
    private boolean needsRestorePrompt() {
        // A user who already declined or was skipped never reaches the parsing.
        if(AppPreferences.getBoolean2("is_restore_already_canceled_by_user", false))
        return false;
        String response = AppPreferences.getString2("restore_meta_data");
        if (response != null) {
            try {
                JSONObject data = new JSONObject(response);
                smsCount = Integer.parseInt(data.optString("sms"));
                callLogCount = Integer.parseInt(data.optString("calllogs"));
                lastSyncTime = Long.parseLong(data.optString("lastsync"));
                AppPreferences.putLong("BkupRestoreLastSyncTime", lastSyncTime);
                Utilities.logInfo(String.format("Summary API: sms[%d] calls[%d] lastSync[%s]",
                        smsCount, callLogCount, Utilities.formatTimeShort(lastSyncTime)));
                if (smsCount > 0 || callLogCount > 0) {
                    return true;
                }
            } catch (JSONException | NumberFormatException e) {
                Utilities.log(Log.WARN, "Error in isNeedToShowCallSmsRestorePopup() response - " + e.getLocalizedMessage());
            }
        }
        return false;
    }

    private boolean isRestoreInProgress() {
        return AppPreferences.getBoolean2("onboarding_restore_in_progress", false);
    }

    /**
     * Does nothing while a restore is running or once a popup has been created. It sets the home
     * activity's popupShowing, which makes showSwipeCoach stand aside. The listener's start
     * callback handles the restore choice, and its end callback handles the later choice.
     */
    private void showRestorePopup() {
        if(isRestoreInProgress()) {
            return;
        }
        boolean shouldShowPopup = true;
        if (restorePopup != null) {
            Utilities.logInfo("showRestorePopup() dialog already showing, skip creating");
            shouldShowPopup = false;
        }
        if (shouldShowPopup) {
            restorePopup = new DialogHelper();
            ((HomeActivityNew)getActivity()).popupShowing = true;
            restorePopup.showCountdownDialog(getActivity(), smsCount, callLogCount, lastSyncTime, new Listeners.LoadListener() {
                @Override
                public void onLoadStart() {
                    Utilities.log(Log.WARN, "Restore button clicked....");
                    onRestoreConfirmed();
                }

                @Override
                public void onLoadEnd() {
                    Utilities.log(Log.WARN, "Later button clicked....");
                    // Declining stores the canceled flag, so needsRestorePrompt returns false from
                    // then on, and the list is loaded.
                    BackupController.getInstance().setRestoreWaitingUserConfirmation(false);
                    AppPreferences.putBoolean("is_restore_already_canceled_by_user", true);
                    ((HomeActivityNew)getActivity()).popupShowing = false;
                    fetchCallLogs();
                }
            });
        }
    }

    /**
     * Without permission 101, it swaps the content for the permission panel, hides the fab and
     * fills in the panel text. The okay button's label holds the state. While it reads the allow
     * string, a click asks for the permission when a rationale may be shown, or else switches to
     * the settings step. Once the label has been changed, a click opens the app settings.
     */
    private void updatePermissionPanel() {
        View view = getView();
        if(view == null) {
            return;
        }
        if(!PermissionManager.getInstance().hasPermissionsFor(101)) {
            permissionView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            ((HomeActivityNew)getActivity()).fab.setVisibility(View.GONE);
            permissionView.setClickable(true);
            ((ImageView)view.findViewById(R.id.permission_layout_image)).setImageResource(R.drawable.call_permission);
            ((TextView)view.findViewById(R.id.permission_layout_content_text)).setText(getString(R.string.permission_call_log_tab));
            ((TextView)view.findViewById(R.id.permission_layout_content_text2)).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.permission_layout_steps_text)).setText(getString(R.string.permission_phone_settings_step));
            view.findViewById(R.id.permission_layout_steps_text).setVisibility(View.GONE);
            ((RoloButton)view.findViewById(R.id.permission_layout_okay)).setText(getString(R.string.allow));
            // With no rationale available, the panel starts in the settings step.
            if(!PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 101)) {
                showPermissionSettingsStep();
            }
            view.findViewById(R.id.permission_layout_okay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(((RoloButton)v.findViewById(R.id.permission_layout_okay)).getText().toString().equalsIgnoreCase(getString(R.string.allow))) {
                        if (PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 101)) {
                            PermissionManager.getInstance().requestPermissions(RecentCallFragment.this, 101);
                        }
                        else {
                            showPermissionSettingsStep();
                        }
                    }
                    else {
                        Utilities.openAppSettings();
                    }
                }
            });
        }
        else {
            // With permission granted, the content and fab come back.
            permissionView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            ((HomeActivityNew)getActivity()).fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the settings instructions and changes the button label. This moves the okay button's
     * click handler to its open-settings branch.
     */
    private void showPermissionSettingsStep() {
        View view = getView();
        if(view != null) {
            view.findViewById(R.id.permission_layout_steps_text).setVisibility(View.VISIBLE);
            ((RoloButton) view.findViewById(R.id.permission_layout_okay)).setText(getString(R.string.permission_popup_setting_button));
        }
    }

    /**
     * Action 249. A true result makes the home activity call refreshMissedCallIndicator(false).
     */
    private void checkNewMissedCalls() {
        Utilities.log(Log.WARN, "Calllog: IS_NEW_MISSED_CALL_AVAILABLE req sent");
        BackgroundTask task = new BackgroundTask(getActivity(), taskListener, null, 249);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Requests the latest call logs to refresh the list
    private void loadMoreCalls() {
        // Action 235 passes the current list. onCallLogResponse does not read its result; it only
        // redraws the adapter and may ask for the next page.
        if(requestPending) {
            return;
        }
        BackgroundTask task = new BackgroundTask(getActivity(), taskListener, callLogs, 235);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        requestPending = true;
    }

    /**
     * Leaves the list alone when the call-log ad switch is off, when the KEY_AD_CALLLOG_AFTER time
     * is still ahead, or when no user id is stored.
     */
    private void refreshAd() {
        HomeActivityNew activity = (HomeActivityNew) getActivity();
        if(activity == null) {
            return;
        }
        boolean enabled = AppPreferences.getBoolean2("KEY_AD_CALLLOG_ENABLED", true);
        if(!enabled) {
            return;
        }
        // For a paid user who still has an ad row, the ad is dropped and the rows are rebuilt
        // without it.
        if(activity.isPaidUser() && ad != null) {
            ad = null;
            Utilities.log(Log.WARN, "===================== USER PAID, clearing ad");
            adapter.setItems(buildListItems(callLogs));
            updateAdapter(adapter, true);
            return;
        }
        long currentTime = System.currentTimeMillis();
        long adEnabledTime = AppPreferences.getLong2("KEY_AD_CALLLOG_AFTER");

        if(currentTime < adEnabledTime) {
            //Not enabled yet
            Utilities.log(Log.WARN, "=========== Ad not enabled now " + currentTime + " " + adEnabledTime);
            return;
        } else {
            String userId = AppPreferences.getString2("userid");
            if(Utilities.isEmpty2(userId)) {
                return;
            }
        }

        AdHolder newAd = null;

        // Picks a candidate. With no ad held, it takes a fresh item. When the held payload is an
        // AdPlacement and the fresh item is one too, resolveItem combines it with the held ad. Any
        // other non-null payload keeps the current ad and returns.
        if(ad == null) {
            newAd = getItem(-1);
        }
        else if(ad.getPayload() instanceof AdPlacement) {
            newAd = getItem(-1);
            if(newAd != null && (newAd.getPayload() instanceof AdPlacement)) {
                newAd = resolveItem(ad, -1);
            }
        } else if(ad.getPayload() != null) {
            return;
        }

        if(newAd != null) {
            // Rows are rebuilt only when the payload hash changes, so resuming with the same ad
            // causes no adapter refresh.
            if(ad == null || ad.getPayload().hashCode() != newAd.getPayload().hashCode()) {
                //Adding only if the ad has changed
                ad = newAd;
                adapter.setItems(buildListItems(callLogs));
                updateAdapter(adapter, true);
            } else {
                Utilities.log(Log.WARN, "Ignoring refresh, same ad");
            }
        }
    }

    /**
     * getDefaultSmsPackage may return null, and equals then gives false, so a missing default
     * counts as not default.
     */
    private boolean isDefaultSmsApp() {
        Context ctx = ApplicationNekt.getAppContext();
        String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(ctx);
        String packageName = ctx.getPackageName();
        return packageName.equals(defaultSmsApp);
    }

    /**
     * If the app is already the default SMS app, the restore starts at once. Otherwise the system
     * change-default screen is opened with request code 4, and onActivityResult then either
     * continues into startRestoreFlow or cancels.
     */
    private void requestDefaultSmsApp() {
        Context ctx = ApplicationNekt.getAppContext();
        if(isDefaultSmsApp()) {
            Utilities.logInfo("We are already the default SMS app");
            startRestoreFlow();
        }
        else {
            Utilities.logInfo("Requesting to make us the default SMS app");
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ctx.getPackageName());
            startActivityForResult(intent, 4);
        }
    }

    /**
     * The waiting-for-confirmation flag is cleared first, because the user has now chosen to
     * restore.
     */
    private void startRestoreFlow() {
        BackupController.getInstance().setRestoreWaitingUserConfirmation(false);
        // When getSystemSetup() is below 103, the restore is only marked pending. Otherwise
        // BackupController.startRestore is called with 333 and then with 222 through
        // startRestoreTracking.
        if(AppPreferences.getSystemSetup() < 103) {
            Utilities.setRestorePending();
            Utilities.logInfo("User requested restore, TBD after downloading completes");
        }
        else {
            Utilities.log(Log.WARN, "Restore progress startedd.... from here..... ");
            BackupController.getInstance().startRestore(333);
            startRestoreTracking();
        }
        // A progress dialog that back and outside touches cannot cancel is shown. Its dismissal
        // clears popupShowing and loads the list.
        if(getActivity() != null) {
            RestoreProgressDialog dlg = new RestoreProgressDialog(getActivity());
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            ((HomeActivityNew)getActivity()).popupShowing = true;
            dlg.show();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ((HomeActivityNew)getActivity()).popupShowing = false;
                    fetchCallLogs();
                }
            });
        }
        else {
            Utilities.log(Log.WARN, "Call: getActivity is null!!");
        }

    }

    private void startRestoreTracking() {
        BackupController.getInstance().startRestore(222);
    }

    /**
     * Removing the metadata makes needsRestorePrompt return false from now on, so the prompt
     * cannot come back after the user has chosen to restore.
     */
    private void onRestoreConfirmed() {
        AppPreferences.remove("restore_meta_data");
        requestDefaultSmsApp();
    }

    // Builds the adapter list from the call logs, inserting tip and ad rows
    public ArrayList<Object> buildListItems(ArrayList<ProfileItem> response) {
        // Null input returns null and leaves tipShown and adPosition unchanged.
        if(response == null) {
            return null;
        }
        ArrayList<Object> items = new ArrayList<>();
        items.addAll(response);
        // Launches the swipe coach once there is at least one row and the coach is neither done
        // nor already showing. showSwipeCoach may set swipeCoachShowing, which then keeps tip
        // cards out below.
        if(!swipeCoachShowing && !AppPreferences.getBoolean3("KEY_HOME_SWIPE_COACH_DONE") && response.size() > 0) {
            showSwipeCoach(response.size());
        }
        // tipShown is worked out again on every build so the row offsets match the new list.
        tipShown = false;
        if(!swipeCoachShowing) {
            // With rows present, a TipManager tip of non-zero type goes to index 0. With no rows,
            // the phone-verification TipCard 50 goes there when verification is not done, its tip
            // preference is set and TipManager says it is due.
            if (response.size() >= 1) {
                TipManager tipManager = TipManager.getInstance();
                TipCard tip = tipManager.getTipFor(1);
                if(tip != null && tip.getType() != 0) {
                    tipManager.logTip("Fragment: Adding Tip, type = " + tip.getType());
                    tipShown = true;
                    items.add(0,tip);
                }
                else {
                    tipManager.logTip("Fragment: No tip to show, isCoolingPeriod? " + tipManager.wasTipShownRecently());
                }
            }
            else {
                if(!AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus")
                        && AppPreferences.getBoolean3("KEY_TIPS_LOG_PHONE_VERIFY_TIP_HOME") &&
                        TipManager.getInstance().isTipsLaterDue(50)) {
                    items.add(0, new TipCard(50));
                    tipShown = true;
                }
                else if(hasPendingPromo() && response.size() >= 1) {
                    addHeaderItem(items);
                    tipShown = true;
                }
            }
        }
        // The ad goes at getItemPosition(100) when the list is long enough, or at the end
        // otherwise, and adPosition records the index it got. Example: a position of 3 with 10
        // rows puts the ad at index 3; with 2 rows it is appended at index 2. A tip at index 0
        // counts in these indices.
        int pos = getItemPosition(100);
        if(ad != null) {
            if(items.size() > pos) {
                items.add(pos, ad);
                adPosition = pos;
            }
            else {
                adPosition = items.size();
                items.add(ad);
            }
        }
        return items;
    }

    /**
     * Bound to the main looper, so a message sent from any thread runs on the UI thread. It holds
     * the fragment weakly, so a queued message does not keep the fragment alive and is skipped
     * once the fragment is gone.
     */
    private static class MainThreadHandler extends Handler {
        private final WeakReference<RecentCallFragment> fragmentRef;

        public MainThreadHandler(RecentCallFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage (Message message) {
            if (message.what == 301) {
                RecentCallFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.fetchNewCallLogs();
                }
            }
        }
    }

    // Reloads new call logs on the main thread
    @Override
    public void onCallEnd() {
        // A new handler for each call end; message 301 makes it call fetchNewCallLogs on the main
        // thread.
        new MainThreadHandler(this).sendEmptyMessage(301);
    }

    // Show swipe coach only once
    public void showSwipeCoach(int tabBarStart) {
        // Skipped when there is no activity, when call-log permission is missing, or while the
        // home activity says another popup is showing.
        if(getActivity() == null) {
            return;
        }
        if(!PermissionManager.getInstance().hasPermissionsFor(101)) {
            return;
        }
        if(((HomeActivityNew)getActivity()).popupShowing) {
            Utilities.log(Log.WARN, "Swipe screen coach skipped - Already Some popup/ screen showing");
            return;
        }
        int state = AppPreferences.getInt2("ONBOARDING_STATE");
        // The coach runs only at onboarding state 256 and while it is not yet marked done. coachId
        // is 1001 after a detected upgrade and 1002 otherwise. tabBarStart goes along as an extra,
        // and buildListItems passes the row count.
        if(state == 256 && !AppPreferences.getBoolean3("KEY_HOME_SWIPE_COACH_DONE")) {
            Utilities.log(Log.WARN, "Swipe screen coach popup showing");
            swipeCoachShowing = true;
            Intent intent = new Intent(ApplicationNekt.getAppContext(), CoachActivity.class);
            if(AppPreferences.getBoolean3("KEY_HOME_COACH_UPGRADE_DETECTED")) {
                intent.putExtra("coachId", 1001);
            }
            else {
                intent.putExtra("coachId", 1002);
            }
            intent.putExtra("INTENT_COACH_HOME_TABBAR_START", tabBarStart);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Passes adPosition so Utilities.refreshAdapter knows where the ad row sits.
     */
    public void updateAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, boolean outside) {
        Utilities.refreshAdapter(adapter, outside, adPosition);
    }

    /**
     * The single result callback for every BackgroundTask started here; action is the code the
     * request was started with. The pending flag is cleared before the switch for every action.
     */
    @SuppressWarnings("unchecked")
    public void onCallLogResponse(Object response, int action) {
        requestPending = false;
        Utilities.log(Log.WARN, "Calllog: resp received " + action);
        switch (action) {
            // The result is an Object array holding the list, a Long cursor and an Integer page
            // size. A page smaller than 30 is taken as the last: the adapter's loading row is
            // hidden, bottom spacing is added under the last row and overscroll is allowed.
            // Example: 12 returned items mean scrolling triggers no further page request.
            case 35:
                if(response != null) {
                    Object[] results = (Object[])response;
                    callLogs = (ArrayList<ProfileItem>)results[0];
                    lastCallLogId = (Long)results[1];
                    int pageSize = (Integer)results[2];
                    Utilities.log(Log.WARN, "Call Tab: @@@ call logs: " + callLogs.size());
                    if(pageSize < 30) {
                        adapter.loadingHidden = true;
                        bottomDecoration.setIncludeLast(true);
                    }
                    adapter.setItems(buildListItems(callLogs));
                    updateAdapter(adapter, false);
                    if(adapter.loadingHidden) {
                        recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                    }
                    else {
                        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    }
                }
                // Runs even for a null result, so the spinner still goes away, and then the
                // missed-call check is sent.
                hideLoadingAndShowList();
                checkNewMissedCalls();
                break;
            // The result is not used. While a row is being edited nothing is redrawn, so the edit
            // is not disturbed. If the loading row is still active and the last visible position
            // equals items.size(), the next page is requested.
            case 235:
                if(adapter.editPosition != -1) {
                    Utilities.log(Log.WARN, "=== NOREFRESHCALLLOG " + adapter.editPosition);
                    break;
                }
                updateAdapter(adapter, false);
                if(!adapter.loadingHidden && adapter.items != null && (layoutManager.findLastVisibleItemPosition() == adapter.items.size())) {
                    Utilities.log(Log.WARN, "Send next page request when pg bar is visible after refreshing recent calls");
                    fetchCallLogs();
                }
                break;
            // Newer logs from fetchNewCallLogs become the adapter rows, then the missed-call check
            // runs.
            case 237:
                if(response != null) {
                    ArrayList<ProfileItem> newItems = (ArrayList<ProfileItem>)response;
                    adapter.setItems(buildListItems(newItems));
                    updateAdapter(adapter, false);
                    checkNewMissedCalls();
                }
                break;
            case 249:
                if(response != null && ((Boolean)response)) {
                    if(getActivity() != null) {
                        ((HomeActivityNew)getActivity()).refreshMissedCallIndicator(false);
                    }
                }
                break;
            // The result is a list whose first element is a Boolean success and whose second is
            // the new ProfileItem list. On success the new list replaces both the rows and
            // callLogs, the next page is requested if the end is visible, and a toast confirms.
            // Otherwise a failure toast is shown.
            case 246:
            case 264:
                if(response != null) {
                    ArrayList<Object> datum = (ArrayList<Object>)response;
                    if((Boolean) datum.get(0) == true) {
                        ArrayList<ProfileItem> newList = (ArrayList<ProfileItem>)datum.get(1);
                        adapter.setItems(buildListItems(newList));
                        updateAdapter(adapter, false);
                        callLogs = newList;
                        loadMoreIfAtEnd();
                        Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.deleted_successfully));
                        Utilities.log(Log.WARN, "Call log deleted successfully");
                    } else {
                        Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.failed_to_delete));
                    }
                }
                break;
            case 282:
                if(response != null) {
                    adapter.refreshing = (Boolean)response;
                    updateAdapter(adapter, false);
                }
                break;
            // The result is a list of lists, and only its first inner list is used as the new
            // callLogs.
            case 265:
                if(response != null) {
                    ArrayList<ArrayList<ProfileItem>> data = (ArrayList<ArrayList<ProfileItem>>)response;
                    callLogs = data.get(0);
                    adapter.setItems(buildListItems(callLogs));
                    updateAdapter(adapter, false);
                    Utilities.log(Log.WARN, "Call log refreshed after block");
                }
                break;
            // Results of blockSelected and unblockSelected. A true result clears the selection and
            // reloads the list through refetchCallLogsAfterBlock.
            case 835:
                if((Boolean) response) {
                    resetAdapter();
                    refetchCallLogsAfterBlock();
                }
                break;
            case 836:
                if((Boolean) response) {
                    resetAdapter();
                    refetchCallLogsAfterBlock();
                }
                break;
            default:
                break;

        }
    }

    // Handles quick action menu clicks
    public void handleQuickAction(final Object item, String actionText){
        // Without an activity nothing is stored or started.
        if (this.getActivity() == null) {
            Utilities.log(Log.VERBOSE, "getActivity is null @ handleQuickActionClickEvent FragmentContactPicker");
            return;
        }
        // The item and action are stored before any permission request. onRequestPermissionsResult
        // can then call this method again with the same pair after codes 102 or 104 are granted.
        pendingTarget = item;
        pendingAction = actionText;
        switch(actionText) {
            case "share":
                // When requestPermissions returns false, the share waits for the permission
                // result, which replays it.
                if(!PermissionManager.getInstance().requestPermissions(this, 102)) {
                    return;
                }
                Intent intent = new Intent(getActivity(), ActivitySendContactInfoV2.class);
                intent.putExtra("rologram_initiated_from_ez_menu", true);
                intent.putExtra("rologram_view_type", 3);
                // The item is cast to both ProfileItem and ContactItem, so share works only for
                // objects of both types.
                intent.putExtra("rologram_initiated_ph_num", ((ProfileItem)item).getCaption());
                intent.putExtra("rologram_initiated_cache_data", (ContactItem) item);
                getActivity().startActivity(intent);
                break;
            // Notes open the note fragment with code 206. Reminders use notesLauncher with the
            // activity's reminderCallback. The two differ in the count set on ConversationInfo:
            // 102 for notes and 103 for reminders.
            case "notes":
                ConversationInfo convInfo = new ConversationInfo();
                convInfo.setCount(102);
                Utilities.openNoteFragment(this,
                        206,
                        convInfo,
                        ((ProfileItem)item),
                        ((ProfileItem)item).getCaption());
                break;
            case "reminder":
                Utilities.log(Log.VERBOSE, "QUICK_ACTION_NOTES is clicked!");
                ConversationInfo info = new ConversationInfo();
                info.setCount(103);
                this.notesLauncher.showDialog(this.getActivity(), info,
                        (ProfileItem)item,
                        ((HomeActivityNew) this.getActivity()).reminderCallback,
                        ((ProfileItem)item).getCaption());
                break;

            case "message":
                // Messaging also waits for permission 104 and is replayed after it is granted.
                if (!PermissionManager.getInstance().requestPermissions(this, 104)) {
                    return;
                }
                Utilities.log(Log.VERBOSE, "QUICK_ACTION_MESSAGE is clicked!");
                sendSms(((ProfileItem)item));
                break;
            default:
                break;

        }
    }
    @Override
    public void onError(String error) {
    }

    @Override
    public void onComplete() {
    }

    /**
     * In mode 3 the item is handed to ActivityContactPicker and true is returned to say the click
     * was handled, even for a null item. Other modes return false and let the caller go on.
     */
    public boolean pickContact(ProfileItem item) {
        if (mode == 3) {
            if(item != null) {
                ((ActivityContactPicker)getActivity()).onContactPicked(item);
            }
            return  true;
        } else {
            return false;
        }
    }

    public void resetAdapter() {
        if(adapter != null) {
            adapter.clearSelection();
        }
    }

    /**
     * Puts the row the action-bar height below the list's top edge.
     */
    public void scrollToPosition(int pos) {
        layoutManager.scrollToPositionWithOffset(pos, (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.action_bar_height));
    }

    /**
     * LifecycleListener callback. It refreshes through loadMoreCalls unless a row is being edited.
     */
    @Override
    public void onStart2() {
        if(!adapter.isEditing()) {
            loadMoreCalls();
        }
    }

    @Override
    public void onStop2() {
    }

    /**
     * Asks for the next page when the loading row is active and the last visible position equals
     * items.size(), the index just past the adapter's item list.
     */
    public void loadMoreIfAtEnd() {
        if(!adapter.loadingHidden &&
                (layoutManager.findLastVisibleItemPosition()  == adapter.items.size())) {
            fetchCallLogs();
        }
    }

    /**
     * With rows present, it asks only for newer logs (action 237); with none, it falls back to a
     * full fetch. Nothing happens while a request is pending.
     */
    public void fetchNewCallLogs() {
        if(requestPending) {
            return;
        }
        Utilities.log(Log.WARN, "Calllog: FETCH_NEW_CALL_LOGS req sent");
        if(callLogs != null && callLogs.size() > 0) {
            BackgroundTask task = new BackgroundTask(getActivity(), taskListener, callLogs, 237);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            requestPending = true;
        }
        else {
            fetchCallLogs();
        }
    }

    /**
     * Shows a chooser for the item's caption. When the chooser reports done, IpMsgManager's invite
     * dialog follows.
     */
    public void sendSms(ProfileItem item) {
        if(getActivity() != null) {
            ChooserDialogHelper chooser = new ChooserDialogHelper(getActivity(), item, item.getCaption());
            chooser.showChooser(new DoneListener() {
                @Override
                public void onDone() {
                    IpMsgManager.getInstance().showInviteDialog(getActivity());
                }
            });
        } else {
            Utilities.log(Log.WARN, "AND-3312 - Unable to get activity for send sms");
        }
    }
    /**
     * Each selected adapter row is turned into a callLogs index: one less if it comes after the ad
     * row, and one less again if a tip sits at row 0. Example: with the ad at 3 and a tip shown,
     * row 5 becomes 4 and then 3.
     */
    public void deleteSelectedCallLogs() {
        if(requestPending) {
            Utilities.log(Log.WARN, "Not deleting call log, already req sent");
            return;
        }
        requestPending = true;
        ArrayList<Object> objects = new ArrayList<Object>();
        ArrayList<Integer> indices = new ArrayList<Integer>();
        objects.add(callLogs);
        for (int rowNum : adapter.selectedPositions) {
            if(adPosition != -1 && rowNum > adPosition) {
                rowNum --;
            }
            if(tipShown) {
                rowNum--;
            }
            indices.add(rowNum);
        }
        objects.add(indices);

        // The payload is the list followed by the indices under action 264, and the selection is
        // cleared at once without waiting for the result.
        BackgroundTask task =
                new BackgroundTask(ApplicationNekt.getAppContext(), taskListener,
                        objects, 264);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        adapter.clearSelection();
    }

    /**
     * Uses the same row-to-index mapping as deleteSelectedCallLogs and returns true at the first
     * selected log that has children. An empty selection gives false.
     */
    public boolean hasAttachments() {
        for(int i : adapter.selectedPositions) {
            int index = i;
            if(adPosition != -1 && index > adPosition) {
                index--;
            }
            if(tipShown) {
                index--;
            }
            ProfileItem item = callLogs.get(index);
            if(item.getChildren() != null && item.getChildren().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Captions are read straight from adapter.items by row, with no tip or ad offset. The toast
     * names only the first number and is shown as soon as the task starts, before action 836
     * reports back.
     */
    public void unblockSelected() {
        AnalyticsTracker.getInstance().trackEvent("block_rem_number_from_call_log");
        ArrayList<String> numbers = new ArrayList<>();
        for(int row : adapter.selectedPositions) {
            ProfileItem item = (ProfileItem) adapter.items.get(row);
            numbers.add(item.getCaption());
        }
        BackgroundTask task =
                new BackgroundTask(ApplicationNekt.getAppContext(), taskListener,
                        numbers, 836);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if(numbers.size() > 0) {
            Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.number_un_block_success_message, numbers.get(0)));
        }
    }

    /**
     * Reads captions by adapter row like unblockSelected and sends them under action 835. The
     * toast names the single number, or switches to the count message when more than one row is
     * selected.
     */
    public void blockSelected() {
        AnalyticsTracker.getInstance().trackEvent("block_add_number_from_call_log");
        ArrayList<String> numbers = new ArrayList<>();
        for(int row : adapter.selectedPositions) {
            ProfileItem item = (ProfileItem) adapter.items.get(row);
            numbers.add(item.getCaption());
        }
        BackgroundTask task =
                new BackgroundTask(ApplicationNekt.getAppContext(), taskListener,
                        numbers, 835);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if(numbers.size() > 0) {
            String message = ApplicationNekt.getAppContext().getString(R.string.number_block_success_message, numbers.get(0));
            if(adapter.selectedPositions.size() > 1) {
                message = ApplicationNekt.getAppContext().getString(R.string.number_block_success_message_more, numbers.size());
            }
            Utilities.showToast(ApplicationNekt.getAppContext(), message);
        }

    }

    /**
     * Only an edit in progress is cancelled; the selection is left as it is.
     */
    public void endSelection() {
        if (adapter.editPosition != -1) {
            adapter.cancelEdit();
        }
    }

    /**
     * Logs when more than one row is selected but still copies each one. Every setPrimaryClip call
     * replaces the previous clip, so the last number stays on the clipboard, with one toast per
     * row. The selection is cleared at the end.
     */
    public void copySelectedNumbers() {
        if(adapter.selectedPositions.size() > 1) {
            Utilities.log(Log.WARN, "Error: more than one row selected for copy");
        }
        for(int rowNum : adapter.selectedPositions) {
            int orig = rowNum;
            if(adPosition != -1 && orig > adPosition) {
                orig--;
            }
            if(tipShown) {
                orig--;
            }
            ProfileItem item = callLogs.get(orig);
            ClipboardManager clipboard = (ClipboardManager) ApplicationNekt.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(item.getCaption(), item.getCaption());
            clipboard.setPrimaryClip(clip);
            Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.phone_number_copied));
        }
        resetAdapter();
    }

    /**
     * Any result other than OK clears the restore-waiting flag. For request 4, the default-SMS
     * request from requestDefaultSmsApp, it also stores the cancellation so the prompt does not
     * return, clears popupShowing and loads the list. An OK result for request 4 starts the
     * restore.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super. onActivityResult(requestCode, resultCode, data);
        if(resultCode != Activity.RESULT_OK) {
            Utilities.logInfo(String.format("makeRoloDefaultSmsApp -- onActivityResult: res[%d] req[%d]",
                    resultCode, requestCode));
            BackupController.getInstance().setRestoreWaitingUserConfirmation(false);
            if(requestCode == 4) {
                AppPreferences.putBoolean("is_restore_already_canceled_by_user", true);
                Utilities.log(Log.WARN, "Restore Canceled Because of making defult sms app Permission canceled..");
                ((HomeActivityNew)getActivity()).popupShowing = false;
                fetchCallLogs();
            }
        }
        else if(requestCode == 4) {
            startRestoreFlow();
        }
    }

    /**
     * After 101 is granted, the content and fab are shown, the loading row is turned back on, and
     * the list and refresh flag are fetched. After a denial, the settings step appears when no
     * rationale is available. Granting 103 makes the adapter place its call, 102 and 104 replay
     * the stored quick action, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, getActivity());
        switch (requestCode) {
            case 101: {
                if ( PermissionManager.getInstance().hasPermissionsFor(requestCode)) {
                    permissionView.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                    ((HomeActivityNew)getActivity()).fab.setVisibility(View.VISIBLE);
                    adapter.loadingHidden = false;
                    fetchCallLogs();
                    fetchCallLogFlag();
                }
                else {
                    if(!PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 101)) {
                        showPermissionSettingsStep();
                    }
                }
                break;
            }
            case 103: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adapter.callNumber();

                }
                break;
            }
            case 102:
            case 104: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleQuickAction(pendingTarget, pendingAction);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * TipManager gets event 11 each time the view is created, before the layout is inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TipManager.getInstance().onEvent(11);
        return inflater.inflate(R.layout.fragment_recent_call_layout, null);
    }

    /**
     * Detaches the bottom decoration, scroll listeners and adapter, drops taskListener and
     * restorePopup, and removes the ReminderManager callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        super.addItem(ad);
        recyclerView.removeItemDecoration(bottomDecoration);
        taskListener = null;
        recyclerView.clearOnScrollListeners();
        recyclerView.setAdapter(null);
        recyclerView.clearOnScrollListeners();
        restorePopup = null;
        ReminderManager.getInstance().setCallback((ResultCallback) null);
    }

    /**
     * Undoes what onResume registered, the ContactCache listener and the call-end listener. It
     * also turns off the scrolling flag and hides the keyboard if a row is being edited.
     */
    @Override
    public void onPause() {
        super.onPause();
        super.onItemSelected(ad);
        adapter.setScrolling(false);
        ContactCache.getInstance().removeListener(this);
        CallStateManager.getInstance().setEndListener((CallEndListener) null);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if(getView() != null && adapter.editPosition != -1) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Registers with ContactCache and CallStateManager again and clears swipeCoachShowing, since
     * the coach activity has closed by the time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        super.onItemDeselected(ad);
        swipeCoachShowing = false;
        ContactCache.getInstance().addListener(this);
        CallStateManager.getInstance().setEndListener(this);
        adapter.setScrolling(false);
        if(mode == 3) {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.actionbar_back);
            toolbar.setTitle(R.string.choose_a_contact);
        } else if(mode == 1) {
            scheduleDelayedRefresh();
        }

        // With permission granted, only newer logs are asked for here, and the content and fab are
        // shown. The restore check, tab badge reset, ad refresh and cancellation of notification
        // 101 follow.
        if(PermissionManager.getInstance().hasPermissionsFor(101)) {
            fetchNewCallLogs();
            permissionView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            ((HomeActivityNew)getActivity()).fab.setVisibility(View.VISIBLE);
        }
        onRestoreCheckMessage();
        TabNotificationManager.getInstance().resetTab(1);

        refreshAd();
        NotificationBuilder.getInstance().cancelNotification(101);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The order matters here. The adapter exists before the scroll listeners that use it, and
     * taskListener exists before fetchCallLogs at the end, because every BackgroundTask is given
     * it when built.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        permissionView = view.findViewById(R.id.permission_layout);
        contentView = view.findViewById(R.id.rootContentLayout);
        recyclerView = (CustomRecyclerView)view.findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(ApplicationNekt.getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CallLogAdapter(ApplicationNekt.getAppContext(), getActivity(), this);
        recyclerView.setAdapter(adapter);
        DividerDecoration itemDecoration = new DividerDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setItemAnimator(null);
        // Bottom spacing under the list. It leaves out the last row until action 35 reports a
        // short final page.
        bottomDecoration = new SpacingItemDecoration(0, (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.card_list_marin_bottom), (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.action_bar_height));
        recyclerView.addItemDecoration(bottomDecoration);
        bottomDecoration.setIncludeLast(false);
        recyclerView.addOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onHideRequested() {
                ((HomeActivityNew)getActivity()).hideOnScroll();
            }

            @Override
            public void onShowRequested() {
                ((HomeActivityNew)getActivity()).showOnScroll();
            }

            // Any scroll-state change cancels an edit in progress. When scrolling stops with the
            // loading row still active and the last row visible, the next page is requested.
            @Override
            public void onScrollStateChange(RecyclerView recyclerView, int scrollState) {
                adapter.setScrolling(false);
                if(adapter.editPosition != -1) {
                    adapter.cancelEdit();
                }
                if(scrollState == 0) {
                    if(!adapter.loadingHidden &&
                            adapter.isLastPosition(layoutManager.findLastVisibleItemPosition())
                            ) {
                        fetchCallLogs();
                    }
                }
            }
        });
        // Sends every BackgroundTask result to onCallLogResponse with the action code it was
        // started with.
        taskListener = new ValueCallback() {
            @Override
            public void onResult(Object result, int operationType) {
                onCallLogResponse(result, operationType);
            }
        };
        Bundle args = getArguments();
        if(args != null) {
            showFab = args.getBoolean("showFab", true);
        }
        notesLauncher = new DialogHelper2();
        notesLauncher.setCancelable(true);
        initLoadingViews(view);
        recyclerView.addOnScrollListener(scrollListener);
        // Starts the first load, then sets up the permission panel, asks for the refresh flag and
        // registers with attachController under 1.
        fetchCallLogs();
        updatePermissionPanel();
        fetchCallLogFlag();
        attachController(1, this);
    }
}
