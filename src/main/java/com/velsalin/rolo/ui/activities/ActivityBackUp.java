/*
 * Runs the backup settings screen: it binds rows for network preference, contacts, notes,
 * reminders, rologram, call history and SMS, plus a backup button that starts a sync through
 * SyncManager. Each onResume registers a sync listener, reads the stored last sync time and
 * rebinds every row; onPause unregisters the listener. Listener callbacks are moved to the UI
 * thread and switch the backup area between a progress bar and an enabled button. A backup tap
 * goes through a first-time check task, then an ordered set of prerequisite checks, then
 * startBackup, which sets the "roloscope_backup_by_user" flag that onSyncProgress reads to decide
 * whether to report the outcome. Call history and SMS rows show a toggle for premium or
 * referral-premium users and an add button leading to the premium screen otherwise.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.ui.support.ConfirmListener;
import com.velsalin.rolo.ui.support.IndexedFlag;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.rolo.tips.TipManager;

public class ActivityBackUp extends SyncResultActivity{

    /**
     * Row type codes that getRowType derives from row label strings. They are final fields with
     * constant initializers, which makes them constant variables, so the switch statements can use
     * them as case labels.
     */
    private final int backupOverType = 1;
    private final int contactsType = 2;
    private final int notesType = 3;
    private final int remindersType = 4;
    private final int rologramType = 5;
    private final int callHistoryType = 6;
    private final int smsType = 7;
    /**
     * Fallback code for any label that matches none of the known rows. Both onRowClicked and
     * getRowIcon have no case for it.
     */
    private final int otherType = 8;
    /**
     * Assigned in onCreate to a callback that ignores every result.
     */
    private ValueCallback emptyListener;
    /**
     * Holds the most recent status snackbar so it can be dismissed when a toggle changes or a new
     * backup starts. Each showSyncStatus call replaces it.
     */
    Snackbar snackbar;
    /**
     * Looked up in onCreate. While it is null, showSyncStatus returns without showing anything.
     */
    CoordinatorLayout coordinatorLayout;

    /**
     * Idle means the backup button is visible and enabled and the progress bar is hidden.
     */
    private void showIdleState(){
        setBackupButtonState(true);
    }

    /**
     * Shown when a user-started sync reports status 8. Touching outside does not dismiss it. The
     * dialog's onCancel callback resets sync data and sends the user to onboarding, while onAccept
     * does nothing.
     */
    private void showInvalidUserDialog(){
        MessageDialog dialog = new MessageDialog(
                this,
                14,
                null,
                getString(R.string.rolo_sync_failure_userid_invalid),
                new DialogCallback(){

                    @Override
                    public void onAccept() {

                    }

                    @Override
                    public void onCancel(){
                        // Sync data is cleared before onboarding starts. finish() then takes this
                        // screen off the back stack.
                        SyncManager.getInstance().clearSyncData();

                        Intent intent = new Intent(ActivityBackUp.this, ActivityOnboardingV2.class);
                        startActivity(intent);
                        finish();

                        return;
                    }
                }
        );
        dialog.setCanceledOnTouchOutside(false);
        // A system cancel, such as the back key, only closes this activity and leaves sync data in
        // place, unlike the dialog's own onCancel callback above.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            public void onCancel(DialogInterface dialog){
                finish();
            }
        });
        dialog.setHtmlContent(getString(R.string.delete_all_data_title));
        dialog.show();
    }

    /**
     * Called from onPause to pair with registerSyncListener in onResume, so a paused screen gets
     * no progress callbacks.
     */
    private void stopSyncUpdates(){
        SyncManager.getInstance().unregisterListener();
    }

    private void registerSyncListener(){
        // The listener callbacks update views, so each one is posted with runOnUiThread before it
        // touches the layout.
        SyncManager.getInstance().registerListener(new Listeners.TimeListener() {
            @Override
            public void onTick() {
                ActivityBackUp.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick means a sync is running, so the button is swapped for the
                        // progress bar.
                        showSyncingState();
                    }
                });
            }

            @Override
            public void onTimeUpdate(final long time, final int status) {
                ActivityBackUp.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Receives the new sync time and a status code. onSyncProgress decides
                        // whether the status is shown to the user.
                        onSyncProgress(time, status);
                    }
                });
            }
        });
    }

    private void showSyncingState(){
        setBackupButtonState(false);
    }
    /**
     * Shows the stored sync time and sets the button from whether sync work is active. It returns
     * true while a sync is running, and checkBackupPrerequisites uses that to refuse a second
     * sync.
     */
    private boolean refreshLastBackupState(){
        updateLastBackupTime(AppPreferences.getLong2("rolo_sync_time"));
        if(onReload()){
            showSyncingState();
            return true;
        }else{
            showIdleState();
            return false;
        }
    }

    /**
     * Picks one of four analytics event keys from the new enabled state and from whether the
     * controller treats the type as SMS. For example, status false with a non-SMS type gives
     * "call_backup_off".
     */
    private String getBackupSettingKey(boolean status, int type){
        BackupController controller = BackupController.getInstance();
        if(status){
            if(controller.isSmsType(type)){
                return "sms_backup_on";
            }else{
                return "call_backup_on";
            }
        }else{
            if(controller.isSmsType(type)){
                return "sms_backup_off";
            }else{
                return "call_backup_off";
            }
        }
    }

    /**
     * The time text comes from the last_updated_at string filled with
     * Utilities.formatTimeShort(mills). It is hidden completely while push data is blocked.
     */
    private void showLastBackupTime(long mills){
        TextView timeView = (TextView)findViewById(R.id.last_backup_time);
        String txt = getString(R.string.last_updated_at, Utilities.formatTimeShort(mills));
        timeView.setText(txt);
        if (Utilities.isPushDataBlocked())
            timeView.setVisibility(View.GONE);
        else
            timeView.setVisibility(View.VISIBLE);
    }

    /**
     * Every update first restores the idle button and refreshes the time, whoever started the
     * sync. Messages and dialogs appear only when the user started the backup, which is known from
     * the flag set in startBackup.
     */
    private void onSyncProgress(long mills, int status){
        showIdleState();
        updateLastBackupTime(mills);

        if(AppPreferences.getBoolean3("roloscope_backup_by_user")){
            // The flag is removed only in the final branch, so after status 8 or 9 it stays set
            // for later updates.
            if(status == 8){
                showInvalidUserDialog();
            }else if(status == 9){
                showInvalidInstallIdDialog();
            }else{
                showSyncStatus(status);
                AppPreferences.remove("roloscope_backup_by_user");
            }
        }
    }

    /**
     * The dialog cannot be cancelled or dismissed from outside, so one of its buttons must be
     * chosen. The dialog's accept maps to the listener's onCancel, and the dialog's cancel maps to
     * onConfirm.
     */
    private void showConfirmDialog(Activity activity,String title, String msg, final ConfirmListener callback){
        MessageDialog dialog = new MessageDialog(
                activity,
                79,
                title,
                msg,
                new DialogCallback(){
                    @Override
                    public void onAccept() {
                        callback.onCancel();
                    }

                    @Override
                    public void onCancel() {
                        callback.onConfirm();
                    }
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The switch is set from the controller's state, not from the value the user chose. This keeps
     * the switch correct even if the background task did not apply the change.
     */
    private void onToggleResult(SwitchCompat toggle, int type, Object result){

        BackupController controller = BackupController.getInstance();
        boolean status = controller.isEnabled(type);

        toggle.setChecked(status);

        // result is expected to be an Integer, where 0 means success. Any other value skips
        // analytics, but the switch has already been synced above.
        boolean success = (((Integer)result).intValue() == 0)?true:false;

        if(success) {
            // track analytics
            AnalyticsTracker.getInstance().trackEvent(getBackupSettingKey(status, type));
        }
    }

    /**
     * Turning backup on applies at once. Turning it off first goes through a confirmation dialog.
     */
    private void onToggleChanged(final SwitchCompat toggle, final int type, boolean status){

        if(snackbar != null && snackbar.isShown())
            snackbar.dismiss();

        if(status){
            enableBackup(toggle, type, status);
        }else{
            confirmDisableBackup(toggle, type, status);
        }
    }

    /**
     * The row's label string is stored as its tag. On click, getRowType turns the tag back into a
     * row type code.
     */
    private void bindRowClick(final View clickable, String rowType) {
        clickable.setTag(rowType);
        clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked(clickable.getTag().toString());
            }
        });
    }

    /**
     * In premium mode the add button is hidden and its listener cleared, and the toggle shows the
     * controller's state for type. Otherwise the add button is tagged with the row label, which
     * onAddButtonClicked resolves, and the toggle is hidden.
     */
    private void bindToggleRow(final RoloButton addButton, final SwitchCompat toggle, boolean premium, final int type, String rowType){
        BackupController controller = BackupController.getInstance();
        if(premium){

            addButton.setOnClickListener(null);
            addButton.setVisibility(View.GONE);

            toggle.setVisibility(View.VISIBLE);
            toggle.setChecked(controller.isEnabled(type));
            // A click listener is used, not a checked-change listener, so the code's own
            // setChecked calls in onToggleResult and confirmDisableBackup do not start another
            // change. By the time onClick runs, isChecked already holds the new value.
            toggle.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){
                    onToggleChanged(toggle, type, toggle.isChecked());
                }
            });
        }else{
            addButton.setTag(rowType);
            addButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    onAddButtonClicked(v.getTag().toString());
                }
            });
            addButton.setVisibility(View.VISIBLE);
            addButton.setText(ApplicationNekt.getAppContext().getString(R.string.backup_settings_button_add));
            toggle.setVisibility(View.GONE);

        }
    }

    /**
     * Disabled hides the button with INVISIBLE, which keeps its layout space, and shows the
     * progress bar in its place. The container is disabled as well. Enabled reverses this and
     * resets the label to the upper-cased backup text.
     */
    private void setBackupButtonState(boolean enabled){
        ProgressBar progressBarView = (ProgressBar)findViewById(R.id.progressBar);
        RelativeLayout backupButtonContainer = (RelativeLayout)findViewById(R.id.backup_button_container);
        RoloButton backupButton = (RoloButton)findViewById(R.id.backup_button);
        if(enabled){
            progressBarView.setVisibility(View.GONE);
            backupButtonContainer.setEnabled(true);
            backupButton.setText(getString(R.string.backup_settings_button_backup).toUpperCase());
            backupButton.setVisibility(View.VISIBLE);
        }else{
            progressBarView.setVisibility(View.VISIBLE);
            backupButtonContainer.setEnabled(false);
            backupButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * While push data is blocked, the status icon is always shown with a theme icon, tapping it
     * opens the push dialog, and every extra view passed in is hidden. Otherwise premium rows hide
     * the icon, and non-premium rows keep whatever visibility they already had.
     */
    private void updateStatusIcon(boolean premium, ImageView statusIcon, View... items){
        if (Utilities.isPushDataBlocked()) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(37)[0]);
            statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.showPushDialog(ActivityBackUp.this);
                }
            });
            if (items != null)
                for (View item : items)
                    item.setVisibility(View.GONE);

        } else {
            if (premium) {
                statusIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebinds every settings row and the backup button. It runs on each resume, so rows pick up
     * premium and preference changes made elsewhere.
     */
    private void isInstallIdPopupShown(){
        bindOverRow();
        bindContactsRow();
        bindNotesRow();
        bindRemindersRow();
        bindRologramRow();
        bindCallHistoryRow();
        bindMessageHistoryRow();

        bindBackupButton();
    }

    private void updateLastBackupTime(long mills){
        showLastBackupTime(mills);
    }

    /**
     * Used when a toggle is switched off. Confirming runs the same background task as enabling,
     * with status false. Cancelling puts the switch back to the controller's current state.
     */
    private void confirmDisableBackup(final SwitchCompat toggle, final int type, final boolean status){
        final BackupController controller = BackupController.getInstance();
        ConfirmListener callback = new ConfirmListener(){
            @Override
            public void onConfirm(){
                enableBackup(toggle, type, status);
            }

            @Override
            public void onCancel(){
                toggle.setChecked(controller.isEnabled(type));
            }
        };
        // 222 is the type bindMessageHistoryRow passes for the SMS row. bindCallHistoryRow passes
        // 333. The title checks that value directly, while the message asks the controller.
        String title = getString(type == 222? R.string.disable_sms_backup :R.string.disable_call_history_backup);
        String msg = getString(controller.isSmsType(type)? R.string.warn_disable_sms_bkup:R.string.warn_disable_call_bkup);
        showConfirmDialog(this, title, msg, callback);
    }

    /**
     * Only the call history and SMS rows have add buttons. Any other label is ignored here.
     */
    private void onAddButtonClicked(String s){
        int type = getRowType(s);
        switch(type) {
            case callHistoryType:
                onCallHistoryAddClicked();
                break;
            case smsType:
                onSmsAddClicked();
                break;
        }
    }

    /**
     * Builds the subtext for the network preference row from the stored setting. 1 gives the
     * Wi-Fi-or-cellular text, 2 gives the Wi-Fi-only text, and any other value gives null, which
     * leaves the subtext empty.
     */
    private String onRefresh(){
        String refreshState = null;
        final int networkType = AppPreferences.getWifiOrMobileDataSetting();
        switch (networkType) {
            case 1:
                refreshState = getString(R.string.dialog_network_pref_wifi_or_cellular);
                break;
            case 2:
                refreshState = getString(R.string.dialog_network_pref_wifi_only);
                break;
            default:
                refreshState = null;
        }

        return refreshState;
    }

    /**
     * Runs background request 323 with an IndexedFlag of type and the requested state, for both
     * enabling and disabling. It uses the thread pool executor, so it does not wait behind other
     * AsyncTasks. The result reaches onToggleResult.
     */
    private void enableBackup(final SwitchCompat toggle, final int type, final boolean status){
        new BackgroundTask(
                this,
                new ValueCallback() {
                    @Override
                    public void onResult(Object result, int requestCode) {
                         onToggleResult(toggle, type, result);
                    }
                },
                new IndexedFlag(type, status),
                323).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the backup-over row does anything beyond logging: it opens the network preference
     * dialog. Rows with no case here do nothing.
     */
    private void onRowClicked(String rowType){
        switch (getRowType(rowType)){
            case backupOverType:
                Utilities.log(5,"Backup over row clicked...");
                showNetworkPreferenceDialog();
                break;
            case contactsType:
                Utilities.log(5," Contacts Row clicked...");
                break;
            case notesType:
                Utilities.log(5," Notes Row clicked...");
                break;
            case remindersType:
                Utilities.log(5," Reminders Row clicked...");
                break;
        }
    }

     /**
      * Matches the label against the same localized strings the rows were bound with, so matches
      * hold in the current locale. For example, the call history row's tag equals
      * backup_settings_call_history and gives 6. A string matching none of the labels gives
      * otherType, 8.
      */
     private int getRowType(String rowType){
        if(rowType.equals(getString(R.string.backup_settings_backup_over)))
            return backupOverType;
        if(rowType.equals(getString(R.string.backup_settings_contacts)))
            return contactsType;
        if(rowType.equals(getString(R.string.backup_settings_notes)))
            return notesType;
        if(rowType.equals(getString(R.string.backup_settings_reminders)))
            return remindersType;
        if(rowType.equals(getString(R.string.backup_settings_rologram)))
            return rologramType;
        if(rowType.equals(getString(R.string.backup_settings_call_history)))
            return callHistoryType;
        if(rowType.equals(getString(R.string.sms)))
            return smsType;

        return otherType;
    }

    /**
     * Returns 0 for the backup-over row and for unmatched labels, because neither has a case here.
     */
    private int getRowIcon(String rowType){
        switch (getRowType(rowType)) {
            case contactsType:
                return R.drawable.backup_setting_contacts;
            case notesType:
                return R.drawable.backup_setting_notes;
            case remindersType:
                return R.drawable.backup_setting_reminders;
            case rologramType:
                return R.drawable.rologram_free_sms;
            case callHistoryType:
                return R.drawable.backup_setting_calls;
            case smsType:
                return R.drawable.backup_setting_sms;
        }
        return 0;
    }

    /**
     * Also called after a network preference is chosen, so the subtext shows the new setting.
     */
    private void bindOverRow(){
        String over = getString(R.string.backup_settings_backup_over);
        TextView overText = (TextView)findViewById(R.id.settings_over_row_text);
        TextView subtext = (TextView)findViewById(R.id.settings_over_row_subtext);
        LinearLayout row = (LinearLayout) findViewById(R.id.settings_over_row_container);

        overText.setText(over);
        subtext.setText(onRefresh());

        bindRowClick(row, over);
    }

    /**
     * The contacts row is the only row that also sets the backup section header.
     */
    private void bindContactsRow(){
        String contacts = getString(R.string.backup_settings_contacts);
        TextView headerText = (TextView)findViewById(R.id.settings_contact_header_text);
        TextView rowText = (TextView)findViewById(R.id.settings_contact_row_text);
        ImageView rowIcon = (ImageView)findViewById(R.id.settings_contact_row_icon);
        ImageView statusIcon = (ImageView)findViewById(R.id.settings_contact_status_icon);
        LinearLayout row = (LinearLayout) findViewById(R.id.settings_contact_row_container);

        headerText.setText(getString(R.string.backup_settings_section_header_backup));
        rowText.setText(contacts);
        rowIcon.setImageResource(getRowIcon(contacts));
        statusIcon.setImageResource(R.drawable.completed_tick);

        bindRowClick(row, contacts);

        // With premium false, the status icon's visibility changes only while push data is
        // blocked.
        updateStatusIcon(false, statusIcon);

    }

    private void bindNotesRow(){
        String notes = getString(R.string.backup_settings_notes);
        TextView rowText = (TextView)findViewById(R.id.settings_notes_row_text);
        ImageView rowIcon = (ImageView)findViewById(R.id.settings_notes_row_icon);
        ImageView statusIcon = (ImageView)findViewById(R.id.settings_notes_status_icon);
        LinearLayout row = (LinearLayout) findViewById(R.id.settings_notes_row_container);

        rowText.setText(notes);
        rowIcon.setImageResource(getRowIcon(notes));
        statusIcon.setImageResource(R.drawable.completed_tick);

        bindRowClick(row, notes);

        updateStatusIcon(false, statusIcon);
    }

    private void bindRemindersRow(){
        String reminders = getString(R.string.backup_settings_reminders);
        TextView rowText = (TextView)findViewById(R.id.settings_reminders_row_text);
        ImageView rowIcon = (ImageView)findViewById(R.id.settings_reminders_row_icon);
        ImageView statusIcon = (ImageView)findViewById(R.id.settings_reminders_status_icon);
        LinearLayout row = (LinearLayout) findViewById(R.id.settings_reminders_row_container);

        rowText.setText(reminders);
        rowIcon.setImageResource(getRowIcon(reminders));
        statusIcon.setImageResource(R.drawable.completed_tick);

        bindRowClick(row, reminders);

        updateStatusIcon(false, statusIcon);
    }

    /**
     * The row's state is loaded in the background with request 731, and the views are updated from
     * its callback.
     */
    private void bindRologramRow(){
        String rologram = getString(R.string.backup_settings_rologram);
        TextView rowText = (TextView)findViewById(R.id.settings_rologram_row_text);
        ImageView rowIcon = (ImageView)findViewById(R.id.settings_rologram_row_icon);
        final ImageView statusIcon = (ImageView)findViewById(R.id.settings_rologram_status_icon);
        final RoloButton addButton = (RoloButton)findViewById(R.id.settings_rologram_add_button);

        rowText.setText(rologram);
        rowIcon.setImageResource(getRowIcon(rologram));
        statusIcon.setImageResource(R.drawable.completed_tick);

        // The application context is passed, not the activity.
        new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object result, int requestCode) {
                // A null result leaves the add button and status icon as the layout defines them,
                // and updateStatusIcon still runs below.
                if(result != null){
                    int status = (int)result;
                    // A result of 12 hides the add button and shows the tick. Any other value
                    // shows the add button and wires it up.
                    if(status == 12) {
                        addButton.setVisibility(View.GONE);  // remove the plus sign.
                        statusIcon.setVisibility(View.VISIBLE);
                    }else {
                        addButton.setVisibility(View.VISIBLE);
                        statusIcon.setVisibility(View.GONE);

                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping add starts request 730 with 12 as its argument and
                                // request 732 with none. Neither has a callback, so the views
                                // switch to the tick at once, without waiting for either task.
                                new BackgroundTask(ApplicationNekt.getAppContext(), null, 12,
                                        730).
                                        executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR);
                                new BackgroundTask(ApplicationNekt.getAppContext(), null, null,
                                        732).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                                addButton.setVisibility(View.GONE);
                                statusIcon.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                }

                // Runs after the branch above, so the push-blocked state overrides the visibility
                // set there.
                updateStatusIcon(false, statusIcon, addButton);
            }
        }, null,
                731).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void bindCallHistoryRow(){
        String call_history = getString(R.string.backup_settings_call_history);
        TextView rowText = (TextView)findViewById(R.id.settings_call_history_row_text);
        ImageView rowIcon = (ImageView)findViewById(R.id.settings_call_history_row_icon);
        ImageView statusIcon = (ImageView)findViewById(R.id.settings_call_history_status_icon);
        RoloButton addButton = (RoloButton)findViewById(R.id.call_history_add_button);
        SwitchCompat toggle = (SwitchCompat)findViewById(R.id.toggle_call_bkup);

        rowText.setText(call_history);
        rowIcon.setImageResource(getRowIcon(call_history));

        // A user counts as premium here through either a paid premium status or a referral-granted
        // free premium.
        boolean isFreePro = PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium();
        // 333 is the type for call history, passed to the controller and the toggle task.
        bindToggleRow(addButton, toggle, isFreePro, 333, call_history);

        // Passing true hides the status icon in the normal case. While push is blocked, the toggle
        // and add button are hidden as well.
        updateStatusIcon(true, statusIcon, toggle, addButton);
    }

    private void bindMessageHistoryRow(){
        String message_history = getString(R.string.sms);
        TextView rowText = (TextView)findViewById(R.id.settings_message_history_row_text);
        ImageView rowIcon = (ImageView)findViewById(R.id.settings_message_history_row_icon);
        ImageView statusIcon = (ImageView)findViewById(R.id.settings_message_history_status_icon);
        RoloButton addButton = (RoloButton)findViewById(R.id.message_history_add_button);
        SwitchCompat toggle = (SwitchCompat)findViewById(R.id.toggle_sms_bkup);

        rowText.setText(message_history);
        rowIcon.setImageResource(getRowIcon(message_history));

        boolean isFreePro = PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium();
        // 222 is the SMS type, which confirmDisableBackup also checks for its title.
        bindToggleRow(addButton, toggle, isFreePro, 222, message_history);

        updateStatusIcon(true, statusIcon, toggle, addButton);
    }

    private long getLastSyncTime(){
        return AppPreferences.getLong2("rolo_sync_time");
    }

    /**
     * The checks run in order and the first failure wins. First, setup must be at least 109 with
     * no contact import running, otherwise status 3 is shown. Next, no sync may be running
     * (silent). Then a network must be connected (status 1), and sync connectivity must be allowed
     * (status 6). The last check refreshes the stored time as a side effect and stops if sync work
     * is active.
     */
    private void checkBackupPrerequisites(){
        boolean isSuccess = true;
        if(!(AppPreferences.getSystemSetup() >= 109 && !RoloWorkScheduler.isWorkActive("RWORK_TAG_CTC_IMPORT"))){
            showSyncStatus(3);
            isSuccess = false;
        }else if(RoloWorkScheduler.isWorkActive("RWORK_TAG_ROLO_SYNC")){
            isSuccess = false;
        }
        else if(!Utilities.isNetworkConnected(ApplicationNekt.getAppContext())){
            showSyncStatus(1);
            isSuccess = false;
        }else if(!Utilities.isConnectedForSync()){
            showSyncStatus(6);
            isSuccess = false;
        }
        else if( refreshLastBackupState()){
            isSuccess = false;
        }

        // Any failed check restores the button that onBackupButtonClicked locked. Only success
        // leaves the progress bar up and starts the sync.
        if(!isSuccess){
            showIdleState();
        }else{
            showSyncingState();
            startBackup();
        }
    }

    private void onBackupButtonClicked(){

        Utilities.log(5, "Backup button Tapped...");

        // When push data is blocked, the method returns before locking, so the button stays
        // usable.
        if (Utilities.isPushDataBlocked()) {
            Utilities.showPushDialog(ActivityBackUp.this);
            return;
        }

        lockBackupButton();

        checkFirstTimeBackup();
    }

    /**
     * Request 888 runs in the background, and its callback always continues to
     * checkBackupPrerequisites.
     */
    private void checkFirstTimeBackup() {
        Utilities.LOGI("Activity: checking first time backup through async task");
        new BackgroundTask(ApplicationNekt.getAppContext(),
                new ValueCallback() {
                    @Override
                    public void onResult(Object result, int resultCode) {
                        // result is cast to Integer here. Any value other than 1 marks the
                        // first-time backup as done and shows a toast saying data is backed up and
                        // syncing.
                        int res = (Integer)result;
                        Utilities.LOGI("asynctask response: "+res);
                        if(res != 1) {
                            BackupController controller = BackupController.getInstance();
                            controller.markFirstTimeBackupPerformed();
                            Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.data_backed_up_syncing_now));
                            Utilities.LOGI("Activity: starting sync");
                        }
                        checkBackupPrerequisites();
                    }
                }, null,
                888).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The flag is set before startSync, so progress callbacks from this sync already see it was
     * user-started.
     */
    private void startBackup(){
        AppPreferences.putBoolean("roloscope_backup_by_user", true);
        SyncManager.getInstance().startSync(0);

        // dismiss any existing snackbar
        if(snackbar != null){
            snackbar.dismiss();
        }
    }

    private void bindBackupButton(){
        RoloButton button = (RoloButton) findViewById(R.id.backup_button);

        // Shows the stored sync time straight away, before any listener update arrives.
        showLastBackupTime(getLastSyncTime());

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackupButtonClicked();
            }
        });

        setBackupButtonState(true);
    }

    /**
     * Opens the premium screen. No runtime permission is requested here.
     */
    private void requestPermissions(){
        // send to premium screen
        Utilities.openPremium(this);
    }

    private void onCallHistoryAddClicked(){
        Utilities.log(5, "Add button clicked on call history row");
        requestPermissions();
    }

    private void onSmsAddClicked(){
        Utilities.log(5, "Add button clicked on message history row");
        requestPermissions();
    }

    /**
     * The dialog reports through a ScrollListener. onScrollStart is logged as a cancel, and
     * onScrolled carries the selected position.
     */
    private void showNetworkPreferenceDialog(){
        DialogHelper homeDialog = new DialogHelper();
        homeDialog.showTextDialog(this, new Listeners.ScrollListener() {
            @Override
            public void onScrollStart() {
                Utilities.log(5, " Backup Network -> Cancel button tapped");
            }

            @Override
            public void onScrolled(int selectedPosition) {
                Utilities.log(5,"Backup Network Preference Selected :"+selectedPosition);
                // The stored preference is read again by rebinding the row, which updates the
                // subtext.
                bindOverRow();
            }
        });
    }

    /**
     * Called as soon as backup is tapped. The button stays hidden while the first-time check and
     * prerequisite checks run.
     */
    private void lockBackupButton(){
        setBackupButtonState(false);
    }

    /**
     * Status codes map to messages: 0 and 7 mean success, 1 means no internet, 6 means sync
     * settings, 5 means internal error, and 2, 3 and 4 mean still working. Every other code shows
     * the unknown-failure text.
     */
    @Override
    public void showSyncStatus(int status){

        if(coordinatorLayout == null){
            return;
        }

        String errMessage = null;

        switch (status) {
            case 0:
            case 7:
                errMessage = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_backup_success_message);//success
                break;
            case 1:
                errMessage = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_failure_internet_error);
                break;
            case 6:
                errMessage = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_failure_sync_settings);
                break;
            case 5:
                errMessage = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_failure_internal_error);
                break;
            case 2:
            case 3:
            case 4:
                errMessage = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_failure_working);
                break;
            default:
                errMessage = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_failure_unknown);
                break;
        }
        // The snackbar is indefinite, so it stays until OK is tapped, a toggle changes, or a new
        // backup starts. The text is allowed up to five lines and uses the app's snackbar colors.
        snackbar = Snackbar.make(coordinatorLayout, errMessage,
                Snackbar.LENGTH_INDEFINITE);
        View snackBarView = snackbar.getView();
        TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
        textView.setTextColor(Utilities.getColor2(R.color.snackbar_text_color));
        snackBarView.setBackgroundColor(Utilities.getColor2(R.color.snackbar_background));
        snackbar.setActionTextColor(Utilities.getColor2(R.color.snackbar_button_text_color));
        snackbar.setAction(getResources().getString(R.string.ok_button), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * True while the sync work tag is active. refreshLastBackupState uses this to pick the button
     * state.
     */
    public boolean onReload(){
        return RoloWorkScheduler.isWorkActive("RWORK_TAG_ROLO_SYNC");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // it.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // track event
        AnalyticsTracker.getInstance().trackEventStub("App Settings");

        emptyListener = new ValueCallback() {
            @Override
            public void onResult(Object result, int returnCode) {
                return;
            }
        };
        // Until this lookup runs, showSyncStatus does nothing.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        TipManager.getInstance().onEvent(9);
    }

    @Override
    public void onPause(){

        super.onPause();
        // The listener is removed after the pause, so no sync callback updates this screen while
        // it is in the background.
        stopSyncUpdates();
    }

    @Override
    public void onResume(){

        super.onResume();
        // The listener is registered before the state refresh, so a sync update arriving during
        // the rebind is not lost.
        registerSyncListener();
        refreshLastBackupState();
        // Rebinding runs after the state refresh. bindBackupButton ends by setting the button to
        // enabled.
        isInstallIdPopupShown();
    }
}
