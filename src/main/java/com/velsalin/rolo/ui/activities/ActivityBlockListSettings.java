package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import com.velsalin.rolo.R;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.blocking.BlockedLogStore;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeHelper;

/**
 * Block list settings: blocking and its notification turned on or off, and the ways to the blocked
 * numbers and to the log of blocked calls and messages.
 */
public class ActivityBlockListSettings extends SyncResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentWithBack(this, R.layout.activity_block_list_settings);

        SwitchCompat enabledSwitch = (SwitchCompat) findViewById(R.id.block_list_enabled_switch);
        enabledSwitch.setChecked(BlockManager.getInstance().isBlockListEnabled());
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setBlockListEnabled(isChecked);
            }
        });

        SwitchCompat notificationSwitch = (SwitchCompat) findViewById(R.id.block_list_notification_switch);
        notificationSwitch.setChecked(AppPreferences.getBoolean2("KEY_IS_BLOCK_LIST_NOTIFICATION_ENABLED", true));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.putBoolean("KEY_IS_BLOCK_LIST_NOTIFICATION_ENABLED", isChecked);
            }
        });

        findViewById(R.id.block_list_numbers_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityBlockListSettings.this, ActivityManageBlockList.class));
            }
        });
        findViewById(R.id.block_list_logs_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityBlockListSettings.this, ActivityBlockedLogs.class));
            }
        });
    }

    /** Shows the settings screen's layout with its toolbar, whose back arrow closes the screen. */
    static void setContentWithBack(final SyncResultActivity activity, int layout) {
        activity.setContentView(layout);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    private void setBlockListEnabled(boolean enabled) {
        if (enabled) {
            BlockManager.getInstance().enableBlockList();
            return;
        }
        AppPreferences.putBoolean("KEY_IS_BLOCK_LIST_ENABLED", false);
        BlockManager.getInstance().reloadBlockList();
        BlockedLogStore.getInstance().updateBlockListStatus();
    }
}
