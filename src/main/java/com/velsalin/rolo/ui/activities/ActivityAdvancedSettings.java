package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.Utilities;

/**
 * Advanced settings (from ActivitySettings, the onboarding while an account deletion is pending, and
 * the app_roloscope_per / app_diagnostics deep links): sends the diagnostics logs (task 171, needs
 * the storage permission 127) and opens the draw-over-apps permission of the caller overlay.
 */
public class ActivityAdvancedSettings extends SyncResultActivity {

    private void sendDiagnostics() {
        if (!PermissionManager.getInstance().requestPermissions(this, 127)) {
            return;
        }
        AppPreferences.putBoolean("sendingDiagnosticsData", true);
        new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object result, int status) {
                boolean sent = Boolean.TRUE.equals(result);
                Utilities.showToast(ActivityAdvancedSettings.this, getString(sent
                        ? R.string.feedback_success_message_toast : R.string.feedback_error_message));
            }
        }, null, 171).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void addRow(LinearLayout container, int titleRes, int summaryRes, View.OnClickListener listener) {
        View row = LayoutInflater.from(this).inflate(R.layout.settings_text_row, container, false);
        ((TextView) row.findViewById(R.id.settings_text_row_title)).setText(titleRes);
        ((TextView) row.findViewById(R.id.settings_text_row_summary)).setText(summaryRes);
        row.setOnClickListener(listener);
        container.addView(row);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 127 && PermissionManager.getInstance().hasPermissionsFor(127)) {
            sendDiagnostics();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_advanced);
        setSupportActionBar(toolbar);

        LinearLayout container = (LinearLayout) findViewById(R.id.settings_list_container);
        if (AppPreferences.getBoolean("isDeleteUserRequested")) {
            View row = LayoutInflater.from(this).inflate(R.layout.settings_text_row, container, false);
            ((TextView) row.findViewById(R.id.settings_text_row_title)).setText(R.string.settings_delete_requested);
            container.addView(row);
        }
        addRow(container, R.string.settings_diagnostics, R.string.settings_diagnostics_summary, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDiagnostics();
            }
        });
        addRow(container, R.string.settings_overlay_permission, R.string.settings_overlay_permission_summary,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOverlayPermission();
                    }
                });

        if (getIntent().getBooleanExtra("app_diagnostics", false)) {
            sendDiagnostics();
        }
    }
}
