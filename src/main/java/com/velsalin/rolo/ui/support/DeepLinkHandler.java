/*
 * Routes in-app deep-link keys to screens and actions. One shared instance from getInstance keeps
 * the Activity from the latest handleDeepLink call, and the private helpers that start screens or
 * show toasts read that stored Activity, so handleDeepLink must set it before they run. Most keys
 * start a single activity; two keys run BackgroundTask jobs whose callbacks toast or log, and
 * "profiles" parses the Uri for a referrer id. A static Handler opens a transparent activity
 * shortly after notification access settings are requested.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.activities.ActivityAccountsAuth;
import com.velsalin.rolo.ui.activities.ActivityAdvancedSettings;
import com.velsalin.rolo.ui.activities.ActivityBackUp;
import com.velsalin.rolo.ui.activities.ActivityConnectionsList;
import com.velsalin.rolo.ui.activities.ActivityInfo;
import com.velsalin.rolo.ui.activities.ActivityInviteToRolo;
import com.velsalin.rolo.ui.activities.ActivityMergeAnimation;
import com.velsalin.rolo.ui.activities.ActivityMergeResult;
import com.velsalin.rolo.ui.activities.ActivityMessageSettings;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.activities.ActivityNotificationsSettings;
import com.velsalin.rolo.ui.activities.ActivityOrgNotes;
import com.velsalin.rolo.ui.activities.ActivityReminderSettings;
import com.velsalin.rolo.ui.activities.ActivityReviewAutoMerge;
import com.velsalin.rolo.ui.activities.ActivityRoloscopeSettings;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.ui.activities.ActivityThemeSettings;
import com.velsalin.rolo.ui.activities.ActivityUpdateProfile;
import com.velsalin.rolo.ui.activities.ActivityViewNotesHistory;
import com.velsalin.rolo.ui.activities.ActivityVisitingCard;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkHandler {

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static DeepLinkHandler instance;
    /**
     * Overwritten by each handleDeepLink call and read later by helpers and async callbacks, so a
     * callback uses whichever Activity handled the most recent link.
     */
    private Activity activity;

    public static DeepLinkHandler getInstance() {
        if (instance == null) {
            instance = new DeepLinkHandler();
        }
        return instance;
    }

    /**
     * The app_tab_0 to app_tab_5 keys map directly to tab indices 0 to 5 in the
     * "selected_tab_from_deep_link" extra.
     */
    private void openHomeTab(int tabIndex){
        Intent intent = new Intent(activity, HomeActivityNew.class);
        intent.putExtra("selected_tab_from_deep_link", tabIndex);
        activity.startActivity(intent);
    }

    private void handleReferrerLink(Uri deepLink) {
        String uid = null;
        try {
            List<String> pathSegments = deepLink.getPathSegments();
            // Only a path with exactly two segments yields an id, taken from the second; for
            // example /x/abc gives "abc", while /x or /x/y/z leaves uid null and nothing further
            // happens.
            if(pathSegments != null && pathSegments.size() == 2) {
                uid = pathSegments.get(1);
            }
            Utilities.log(5,"User id hash from deep link is: " + uid);
            // The id is saved under KEY_INSTALL_REFERRER before home is launched, so it is already
            // stored when the home screen starts.
            if(!Utilities.isEmpty(uid)) {
                AppPreferences.putString("KEY_INSTALL_REFERRER", uid);
                // The stack holds just the home intent, carrying an extra that marks it as coming
                // from a referrer link.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
                Intent homeIntent = new Intent(activity, HomeActivityNew.class);
                homeIntent.putExtra("isRedirectedFromDeepLinkReferrer", true);
                stackBuilder.addNextIntent(homeIntent);
                Intent resultIntents[] = stackBuilder.getIntents();
                activity.startActivities(resultIntents);
            }
        } catch (Exception e) {
            // A null Uri fails at getPathSegments and ends up here; the error is only logged and
            // no screen opens.
            Utilities.log(5,"Exception when getting referrer from deep link: " + e.getMessage());
        }
    }

    /**
     * Displays a toast for user feedback submission status.
     *
     * @param isSuccessful whether feedback is successfully submitted or not.
     */
    private void showFeedbackToast(boolean isSuccessful) {
        if (isSuccessful) {
            // Success alone is not enough: the stored "snackbarStatus" must equal 11 for the
            // success text, otherwise the same error text as a failed submission is shown.
            int status = AppPreferences.getInt("snackbarStatus");
            if (status == 11) {
                Utilities.showToast(activity, activity.getResources().getString(R.string.feedback_success_message_toast));
            } else {
                Utilities.showToast(activity, activity.getResources().getString(R.string.feedback_error_message));
            }
        } else {
            String toastMessage = ApplicationNekt.getAppContext().getString(R.string.feedback_error_message);
            Utilities.showToast(activity, toastMessage);
        }
        // Runs after every branch, so the flag is 0 once any feedback toast has been shown.
        AppPreferences.putInt("isSnackbarStatusShown", 0);
    }

    /**
     * Requests the notification access settings first, then 300 ms later posts message 10 so the
     * transparent activity opens after that request.
     */
    private  void  scheduleNotificationAccess()
    {
            NotificationUtils.openNotificationAccessSettings();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(10);
                }
            }, 300);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, and
     * the delayed Runnable and message both run there.
     */
    private static Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Only what == 10 is handled; any other message code is ignored.
            switch (msg.what)
            {
                case 10:
                    NotificationUtils.openTransparentActivity();
                    break;
            }
        }
    };

    /**
     * The else-if chain compares deepLink with equals, so at most one branch runs and a null or
     * unknown key does nothing. deeplinkFromUri is read only for "profiles" and paths only for
     * "app_faq".
     */
    public void handleDeepLink(Activity activity, String deepLink, Uri deeplinkFromUri, ArrayList<String> paths){
        // Stored before branching because helpers and async callbacks read this field, not the
        // parameter.
        this.activity = activity;


        if ("app_fbk".equals(deepLink)){
            Utilities.showFreshchatConversations();
        }else if ("app_faq".equals(deepLink)){
            // Null, empty or non-empty paths all end in the same showFaq call.
            if (paths != null) {
                if (paths.size() > 0) {
                    String screenName = paths.get(0);
                    Utilities.showFaq();
                } else {
                    Utilities.showFaq();
                }
            }  else {
                Utilities.showFaq();
            }
        }else if("app_rev_mer".equals(deepLink)){
            // The merge review opens only when isVersionSupported passes; otherwise this key has
            // no effect.
            if (Utilities.isVersionSupported(activity)) {
                activity.startActivity(new Intent(activity, ActivityReviewAutoMerge.class));
            }
        }else if ("app_rev_app".equals(deepLink) || "updateapp".equals(deepLink)) {
            // Two keys share this branch and both open the rating page.
            Utilities.openRatingPage(activity);
        } else if ("app_per".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityAccountsAuth.class));
        } else if ("app_roloscope_per".equals(deepLink)) {
            activity.startActivity(new Intent(activity , ActivityAdvancedSettings.class));
        } else if ("app_roloscope_settings".equals(deepLink)) {
            activity.startActivity(new Intent(activity ,ActivityRoloscopeSettings.class));
        } else if ("app_diagnostics".equals(deepLink)) {

            // With the permissions for 127 granted, task 171 runs on the thread pool and its
            // callback shows the feedback toast; without them the user goes to advanced settings
            // with the "app_diagnostics" extra set to true.
            if (PermissionManager.getInstance().hasPermissionsFor(127)) {
                new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
                    @Override
                    public void onResult(Object result, int status) {
                        // The task result must be a Boolean for this cast and unboxing to succeed.
                        showFeedbackToast((Boolean) result);
                    }
                }, null, 171).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                Intent intent= new Intent(activity , ActivityAdvancedSettings.class);
                intent.putExtra("app_diagnostics",true);
                activity.startActivity(intent);
            }
        } else if ("app_rev_dup".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityMergeAnimation.class));
        } else if ("app_vis_card".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityVisitingCard.class));
        } else if ("app_notes".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityOrgNotes.class));
        } else if ("app_settings".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivitySettings.class));
        } else if ("app_notification_access".equals(deepLink)) {
            // No activity is started here; the transparent activity is opened later by the static
            // handler.
            scheduleNotificationAccess();
        } else if ("app_reminders".equals(deepLink)) {
            // The intent is built from the application context but started from the stored
            // Activity; the three contact extras are explicit null Parcelable arrays and only
            // showFollowUps is true.
            Intent followUpIntent = new Intent(ApplicationNekt.getAppContext(), ActivityViewNotesHistory.class);
            followUpIntent.putExtra("contactId", (Parcelable[]) null);
            followUpIntent.putExtra("contactObject", (Parcelable[]) null);
            followUpIntent.putExtra("selectedPhoneNumber", (Parcelable[]) null);
            followUpIntent.putExtra("showFollowUps", true);
            activity.startActivity(followUpIntent);
        } else if ("app_invite".equals(deepLink)) {
            Intent intentInvite = new Intent(activity, ActivityInviteToRolo.class);
            intentInvite.putExtra("INTENT_VIEW_TYPE_TO_DISPLAY", 1);
            activity.startActivity(intentInvite);
        } else if ("app_sms_attachment".equals(deepLink)) {
            Intent intentSms = new Intent(activity, ActivityMessageThread.class);
            intentSms.putExtra("sms_composer_view", true);
            activity.startActivity(intentSms);
        } else if ("app_tab_0".equals(deepLink)) {
            openHomeTab(0);
        } else if ("app_tab_1".equals(deepLink)) {
            openHomeTab(1);
        } else if ("app_tab_2".equals(deepLink)) {
            openHomeTab(2);
        } else if ("app_tab_3".equals(deepLink)) {
            openHomeTab(3);
        } else if ("app_tab_4".equals(deepLink)) {
            openHomeTab(4);
        } else if ("app_tab_5".equals(deepLink)) {
            openHomeTab(5);
        } else if ("app_tour".equals(deepLink)) {
            Utilities.openTour(activity);
        } else if ("app_themes".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityThemeSettings.class));
        } else if ("app_pay".equals(deepLink)) {
            Utilities.openPremium(activity);
        } else if ("app_bkup".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityBackUp.class));
        } else if ("app_notification_settings".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityNotificationsSettings.class));
        } else if ("app_about".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityInfo.class));
        } else if ("app_msg_settings".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityMessageSettings.class));
        } else if ("app_merge_intro".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityMergeResult.class));
        } else if ("app_profile_edit".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityUpdateProfile.class));
        } else if("profiles".equals(deepLink)){
            // The only branch that reads the Uri argument.
            handleReferrerLink(deeplinkFromUri);
        } else if ("app_reminder_settings".equals(deepLink)) {
            activity.startActivity(new Intent(activity, ActivityReminderSettings.class));
        } else if ("app_reset_fcm".equals(deepLink)) {
            // Task 197 runs on the thread pool and the callback only logs, so the user sees no
            // feedback for this key.
            new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
                @Override
                public void onResult(Object result, int status) {
                    Utilities.log(5,"FCM Reset done from deeplink ");
                }
            }, null, 197).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if("app_connections".equals(deepLink)){
            activity.startActivity(new Intent(activity, ActivityConnectionsList.class));
        } else if ("app_shortcuts".equals(deepLink)) {
            // Installs the shortcuts, confirms with a toast, then records two analytics events,
            // the notification-specific one first.
            Utilities.installShortcuts();
            Utilities.showToast(activity, ApplicationNekt.getAppContext().getString(R.string.shortcuts_installed));
            AnalyticsTracker.getInstance().trackEvent("shortcuts_added_from_notification");
            AnalyticsTracker.getInstance().trackEvent("shortcuts_added");
        } else if ("app_pay_direct".equals(deepLink)){
            // Same target as app_pay, but passes true as the second openPremium argument.
            Utilities.openPremium(activity,true);
        }
    }
}
