/*
 * Settings screen with one switch that turns the caller-ID overlay on or off. Turning it on needs
 * both overlay drawing rights and the permissions grouped under code 132. Without overlay rights,
 * the switch is reverted and the system overlay settings screen is opened. onActivityResult
 * re-checks the switch if the rights were granted there, and the listener then stores the
 * preference.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

public class ActivityRoloscopeSettings extends SyncResultActivity {

    private SwitchCompat roloscopeSwitch = null;
    private LinearLayout settingsContainer;

    /**
     * Reverting with setChecked fires the change listener again with false, which re-enters this
     * method and stores false, so the preference is not left on while overlay rights are missing.
     * When the rights exist, the runtime permissions for 132 are requested, but the preference is
     * stored as true right away without waiting for the result.
     */
    private void applyRoloscopeState(boolean newState) {
        if (newState) {
            if (!PermissionHelper.canDrawOverlays()) {
                requestOverlayPermission();
                roloscopeSwitch.setChecked(!newState);
                return;
            }
            PermissionManager.getInstance().requestPermissions((Object) this, 132);
        }
        AppPreferences.setCallerIdState(newState);
    }

    private void addRoloscopeRow() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View roloscopeRow = inflater.inflate(R.layout.display_roloscope, null);

        roloscopeSwitch = (SwitchCompat) roloscopeRow.findViewById(R.id.tagSwitch);
        // The initial state comes from isRoloscopeEnabled, so a stored true still shows as off
        // when a needed permission is not held.
        roloscopeSwitch.setChecked(isRoloscopeEnabled());
        roloscopeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyRoloscopeState(isChecked);
            }
        });

        // Tapping anywhere on the row flips the switch, which goes through the same listener as
        // tapping the switch itself.
        roloscopeRow.findViewById(R.id.display_roloscopeContainer)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        roloscopeSwitch.setChecked(!roloscopeSwitch.isChecked());
                    }
                });
        settingsContainer.addView(roloscopeRow);
    }

    /**
     * Reports enabled only when the preference is set and both the overlay right and the code 132
     * permissions are held. A stored false is returned as is, without checking permissions.
     */
    private boolean isRoloscopeEnabled() {
        boolean enabled = AppPreferences.isCallerIdEnabled();
        if (enabled) {
            return PermissionHelper.canDrawOverlays()
                    && PermissionManager.getInstance().hasPermissionsFor(132);
        }
        return enabled;
    }

    public void requestOverlayPermission() {
        // Goes on to the overlay settings only when requestPermissions for code 132 returns true.
        if (!PermissionManager.getInstance().requestPermissions((Object) this, 132)) {
            return;
        }
        try {
            AppPreferences.putBoolean("KEY_ROLOSCOPE_ACCESS_CLICKED", true);
            // Opens the system screen that grants overlay rights to this package; request code
            // 1619 is matched in onActivityResult.
            startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + ApplicationNekt.getAppContext().getPackageName())), 1619);
            // About 400 ms after the settings screen is launched, message 10 is sent to a
            // main-looper handler, which opens the transparent activity from NotificationUtils.
            final DelayedHandler handler = new DelayedHandler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(10);
                }
            }, 400);
        } catch (Exception e) {
            Utilities.log(5, "Exception while redirecting notification access: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utilities.log(5, "req " + requestCode + " result " + resultCode);
        // Setting the switch to true runs its listener, which goes through applyRoloscopeState and
        // stores the enabled state. If the rights are still missing, the switch is left as it was.
        if (requestCode == 1619) {
            if (PermissionHelper.canDrawOverlays()) {
                roloscopeSwitch.setChecked(true);
            } else {
                Utilities.log(5, "Overlay permission not granted from settings....");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roloscope_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        settingsContainer = (LinearLayout) findViewById(R.id.roloscope_settings_content_layout);
        addRoloscopeRow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, this);
        switch (requestCode) {
            case 132: {
                // Once the runtime permissions are granted, overlay rights are the only gap left,
                // so the settings flow is started for them.
                if (PermissionManager.getInstance().hasPermissionsFor(132)
                        && !PermissionHelper.canDrawOverlays()) {
                    requestOverlayPermission();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Static, so it holds no reference to the activity, and bound to the main looper so
     * handleMessage runs on the UI thread. Only message 10 does anything.
     */
    private static class DelayedHandler extends Handler {

        private DelayedHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    NotificationUtils.openTransparentActivity();
                    break;
                default:
                    break;
            }
        }
    }
}
