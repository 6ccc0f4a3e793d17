/*
 * Shows the settings menu as a list of labelled rows with icons, and routes a tap on a row to the
 * screen that matches its label. Rows are matched against localized string resources in two
 * places: bindHolder picks the icon and openSettingsItem picks the destination. The restore row is
 * special: its position is recorded when it is bound, its title becomes progress text built from
 * counters that applyRestoreState copies out of a worker result array, and opening it first passes
 * through an onboarding and premium check that can show a dialog instead. Only one restore row can
 * be tracked at a time, through selectedRow.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityAccountsAuth;
import com.velsalin.rolo.ui.activities.ActivityAdvancedSettings;
import com.velsalin.rolo.ui.activities.ActivityBackUp;
import com.velsalin.rolo.ui.activities.ActivityBlockListSettings;
import com.velsalin.rolo.ui.activities.ActivityConnSettings;
import com.velsalin.rolo.ui.activities.ActivityContactSettings;
import com.velsalin.rolo.ui.activities.ActivityLangSettings;
import com.velsalin.rolo.ui.activities.ActivityMessageSettings;
import com.velsalin.rolo.ui.activities.ActivityNotificationsSettings;
import com.velsalin.rolo.ui.activities.ActivityReminderSettings;
import com.velsalin.rolo.ui.activities.ActivityRestore;
import com.velsalin.rolo.ui.activities.ActivityRoloscopeSettings;
import com.velsalin.rolo.ui.activities.ActivitySIMSettings;
import com.velsalin.rolo.ui.activities.ActivityThemeSettings;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.WorkerRestoreSMS;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter {

    /**
     * These counters hold the progress of the latest restore. applyRestoreState copies them in,
     * and restoreMessage reads them when the restore row is bound.
     */
    private int skippedCount;
    private int totalCount;
    private int restoredCount;
    int mode;
    private int restoreState;
    private Activity activity;
    private ArrayList<String> labels;
    /**
     * This is the position that applyRestoreState refreshes. It starts at 2 and is replaced by the
     * restore row's real position the first time that row is bound.
     */
    private int selectedRow = 2;
    /**
     * The constructor casts the activity to this interface, so an activity that does not implement
     * it fails with ClassCastException when the adapter is built.
     */
    private MarkerInterface2 host;

    public SettingsAdapter(Activity activity, ArrayList<String> labels) {
        super();
        this.activity = activity;
        this.labels = labels;
        this.host = (MarkerInterface2) activity;
    }

    /**
     * Builds the restore row's title. A finished state (restoreState 1) gives the restored_text
     * summary; otherwise, once a total is known, it gives the restoring_text progress; before any
     * progress arrives the label passed in comes back unchanged. Example: mode 222, restoredCount
     * 5, totalCount 10, skippedCount 1 and restoreState 0 format restoring_text with the SMS
     * label, 5, 10 and 1.
     */
    private String restoreMessage(String title) {
        String type;
        // Mode 222 is an SMS restore, anything else a call log restore
        if (mode == 222) {
            type = ApplicationNekt.getAppContext().getString(R.string.sms);
        } else {
            type = ApplicationNekt.getAppContext().getString(R.string.app_call_shortcut_name);
        }
        // restoreState is checked before totalCount, so a finished restore shows its summary even
        // when totalCount is 0.
        if (restoreState == 1) {
            title =  ApplicationNekt.getAppContext().getString(R.string.restored_text,restoredCount,type,skippedCount);
        } else if (totalCount > 0) {
            title =  ApplicationNekt.getAppContext().getString(R.string.restoring_text,type, restoredCount, totalCount, skippedCount);
        }
        return title;
    }

    private void openBlockListSettings() {
        Intent intent = new Intent(activity, ActivityBlockListSettings.class);
        activity.startActivity(intent);
    }

    private void openConnSettings() {
        Intent intent = new Intent(activity, ActivityConnSettings.class);
        activity.startActivity(intent);
    }

    public static class SettingHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView icon;
        LinearLayout container;

        public SettingHolder(View view) {
            super(view);
            title = view.findViewById(R.id.settings_row_text);
            container = view.findViewById(R.id.settings_row_container);
            icon = view.findViewById(R.id.settings_row_icon);

        }
    }

    /**
     * Dispatches on the row label by comparing it with localized strings, so the labels must come
     * from the same resources and locale. A label that matches none of the strings does nothing.
     */
    private void openSettingsItem(String key) {
        if (key.equals(activity.getString(R.string.settings_restore))) {
            // Restore is the only entry behind a check; every other matched label opens its screen
            // directly.
            restoreIfAllowed();
        } else if (key.equals(activity.getString(R.string.settings_backup))) {
            openBackUp();
        } else if (key.equals(activity.getString(R.string.settings_themes))) {
            openThemeSettings();
        } else if (key.equals(activity.getString(R.string.settings_language))) {
            openLangSettings();
        }
        else if (key.equals(activity.getString(R.string.settings_reminder)))
            openReminderSettings();
        else if (key.equals(activity.getString(R.string.settings_roloscope)))
            openRoloscopeSettings();
        else if (key.equals(activity.getString(R.string.settings_notifications)))
            openNotificationsSettings();
        else if (key.equals(activity.getString(R.string.settings_sim)))
            openSimSettings();
        else if (key.equals(activity.getString(R.string.settings_authorize_accounts)))
            openAccountsAuth();
        else if (key.equals(activity.getString(R.string.settings_advanced)))
            openAdvancedSettings();
        else if (key.equals(activity.getString(R.string.settings_upgrade_to_premium)))
            upgradeToPremium();
        else if (key.equals(activity.getString(R.string.activity_message_settings))) {
            openMessageSettings();
        } else if (key.equals(activity.getString(R.string.settings_contact_settings))) {
            openContactSettings();
        } else if (key.equals(activity.getString(R.string.settings_menu_conn))) {
            openConnSettings();
        } else if (key.equals(activity.getString(R.string.settings_menu_block_list))) {
            openBlockListSettings();
        }
    }

    private void openContactSettings() {
        Intent intent = new Intent(activity, ActivityContactSettings.class);
        activity.startActivity(intent);
    }

    /**
     * Decides whether the restore screen may open, and shows a dialog when it may not. The dialogs
     * do not wait for the user, so the return value is settled before anyone answers them.
     */
    private boolean canRestore() {
        boolean canRestore = false;
        if (PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium()) {
            canRestore = true;
        }

        // Onboarding mode 0 comes first: the info dialog is shown and the result is false even
        // when premium or free premium was found.
        int onBoardingMode = AppPreferences.getInt3("ONBOARDING_MODE", 0);
        if (onBoardingMode == 0) {
            new DialogHelper().showMessageDialog(88, activity, new Listeners.ClickListener() {
                @Override
                public void onClick() {
                    Utilities.log(5, "Ok button clicked in info popup: INFO_DIALOG_TYPE_TRY_RESTORE_NEW_USER");
                }
            });
            canRestore = false;
        } else if (!canRestore) {
            // Reached only after onboarding, when there is neither premium nor free premium.
            // onSyncStart opens the premium flow through upgradeToPremium, and onSyncEnd only
            // logs.
            new DialogHelper().showUpgradeDialog(activity, new Listeners.SyncListener() {
                @Override
                public void onSyncStart() {
                    upgradeToPremium();
                }

                @Override
                public void onSyncEnd() {
                    Utilities.log(5, "Not subscribed, cancel button clicked on popup..");
                }
            });

        }
        return canRestore;
    }

    private void restoreIfAllowed() {
        if (canRestore()) {
            openRestore();
        }
    }

    private void openRestore() {
        Intent intent = new Intent(activity, ActivityRestore.class);
        activity.startActivity(intent);
    }

    private void openBackUp() {
        Intent intent = new Intent(activity, ActivityBackUp.class);
        activity.startActivity(intent);
    }

    private void openThemeSettings() {
        Intent intent = new Intent(activity, ActivityThemeSettings.class);
        activity.startActivity(intent);
    }

    private void openLangSettings() {
        Intent intent = new Intent(activity, ActivityLangSettings.class);
        activity.startActivity(intent);
    }
    private void openReminderSettings() {
        Intent reminderSettings = new Intent(activity, ActivityReminderSettings.class);
        activity.startActivity(reminderSettings);
    }

    private void openRoloscopeSettings() {
        Intent roloscopeSettings = new Intent(activity, ActivityRoloscopeSettings.class);
        activity.startActivity(roloscopeSettings);
    }

    private void openNotificationsSettings() {
        Intent notificationSettings = new Intent(activity, ActivityNotificationsSettings.class);
        activity.startActivity(notificationSettings);
    }

    private void openSimSettings() {
        Intent simSettings = new Intent(activity, ActivitySIMSettings.class);
        activity.startActivity(simSettings);
    }

    private void openAccountsAuth() {
        Intent mintent = new Intent(activity, ActivityAccountsAuth.class);
        activity.startActivity(mintent);
    }

    private void openAdvancedSettings() {
        Intent mintent = new Intent(activity, ActivityAdvancedSettings.class);
        activity.startActivity(mintent);
    }

    private void openMessageSettings() {
        Intent mintent = new Intent(activity, ActivityMessageSettings.class);
        activity.startActivity(mintent);
    }


    private void upgradeToPremium() {
        Utilities.openPremium(activity);
    }


    /**
     * Inflates against the parent with attachToRoot false, so the row gets the RecyclerView's
     * layout params but is not added to the parent here.
     */
    public SettingHolder createHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.settings_row_layout, parent, false);
        return new SettingHolder(v);
    }

    public void setRestoredCount(int restoredCount) {
        this.restoredCount = restoredCount;
    }

    /**
     * Sets the title, tag and icon by matching the label against the same strings that
     * openSettingsItem uses. A new click listener is made on every bind and reads the label back
     * from the container's tag.
     */
    public void bindHolder(SettingHolder holder, int position) {
        // Stays 0 when the label matches no branch, and 0 is then passed to setImageResource.
        int resId = 0;
        String label = labels.get(position);
        holder.title.setText(label);
        holder.container.setTag(label);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsItem(v.getTag().toString());
            }
        });
        if (label.equals(activity.getString(R.string.settings_backup))) {
            resId = R.drawable.settings_backup;
        } else if (label.equals(activity.getString(R.string.settings_restore))) {
            // Recording the restore row's position lets applyRestoreState refresh only this row.
            setSelectedRow(position);
            // Replaces the plain label set above with progress or summary text once restore data
            // is present.
            holder.title.setText(restoreMessage(label));
            resId = R.drawable.settings_restore;

        }
        else if (label.equals(activity.getString(R.string.settings_upgrade_to_premium))) {
            resId = R.drawable.settings_upgrade;
        }
        else if (label.equals(activity.getString(R.string.settings_roloscope))) {
            resId = R.drawable.settings_roloscope;
        }
        else if (label.equals(activity.getString(R.string.settings_notifications))) {
            resId = R.drawable.settings_notification;
        }
        else if (label.equals(activity.getString(R.string.settings_sim))) {
            resId = R.drawable.settings_sim;
        }
        else if (label.equals(activity.getString(R.string.settings_authorize_accounts))) {
            resId = R.drawable.settings_authorize_account;
        }
        else if(label.equals(activity.getString(R.string.settings_advanced))) {
            resId = R.drawable.settings_advanced;
        }
        else if(label.equals(activity.getString(R.string.settings_themes))) {
            resId = R.drawable.settings_themes;
        }
        else if(label.equals(activity.getString(R.string.settings_language))) {
            resId = R.drawable.language_setting;
        }
        else if (label.equals(activity.getString(R.string.settings_reminder))) {
            resId = R.drawable.reminder_settings;
        }
        else if (label.equals(activity.getString(R.string.activity_message_settings))) {
            resId = R.drawable.settings_sms;
        }
        else if (label.equals(activity.getString(R.string.settings_contact_settings))) {
            resId = R.drawable.settings_contacts;
        } else if (label.equals(activity.getString(R.string.settings_menu_conn))) {
            resId = R.drawable.settings_conn_icon;
        } else if (label.equals(activity.getString(R.string.settings_menu_block_list))) {
            resId = R.drawable.block_contact;
        }
        holder.icon.setImageResource(resId);

    }

    /**
     * Reads a result array indexed by the WorkerRestoreSMS slot constants. Only codes 222 and 333
     * update the stored mode and counters; any other code leaves them as they were but still
     * redraws the selected row. Example: code 333 with done 3, total 3, dups 0 and flag 1 makes
     * the row show the restored_text summary for call logs.
     */
    public void applyRestoreState(int[] result) {
        if (result[WorkerRestoreSMS.SLOT_CODE] == 222
                || result[WorkerRestoreSMS.SLOT_CODE] == 333) {
            this.setMode(result[WorkerRestoreSMS.SLOT_CODE]);
            this.setRestoredCount(result[WorkerRestoreSMS.SLOT_DONE]);
            this.setTotalCount(result[WorkerRestoreSMS.SLOT_TOTAL]);
            this.setSkippedCount(result[WorkerRestoreSMS.SLOT_DUPS]);
            this.setRestoreState(result[WorkerRestoreSMS.SLOT_FLAG]);

        }
        // Refreshes a single row; if the restore row has not been bound yet, this targets the
        // default position 2.
        notifyItemChanged(selectedRow);
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
    }

    public void setSkippedCount(int skippedCount) {
        this.skippedCount = skippedCount;
    }

    public void setRestoreState(int restoreState) {
        this.restoreState = restoreState;
    }

    /**
     * Called only from applyRestoreState in this class.
     */
    private void setMode(int mode) {
        this.mode = mode;
    }


    @Override
    public int getItemCount() {
        // The row count is the size of the label list passed to the constructor, which is used as
        // given.
        return labels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingHolder mholder = (SettingHolder) holder;
        bindHolder(mholder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
