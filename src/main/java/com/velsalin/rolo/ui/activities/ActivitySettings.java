/*
 * Shows the app's settings as a vertical list of labelled rows and feeds SMS and call-log restore
 * progress into that list. onCreate applies the theme, inflates the layout and toolbar, and
 * attaches a divider decoration. onResume rebuilds the rows and registers two local broadcast
 * receivers, and onPause unregisters them, so progress reaches the adapter only while the screen
 * is in the foreground. A successful activity result starts two restore calls on the shared
 * BackupController.
 */
package com.velsalin.rolo.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.ui.support.MarkerInterface2;
import com.velsalin.rolo.ui.support.SettingsAdapter;
import com.velsalin.rolo.ui.views.DividerDecoration;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivitySettings extends SyncResultActivity implements MarkerInterface2 {

    /**
     * Assigned in onCreate; onReload and updateRestoreProgress both depend on it being set.
     */
    private RecyclerView recyclerView;
    /**
     * Kept in a field so onDestroy removes the same instance it added.
     */
    private DividerDecoration itemDecoration;

    /**
     * Row order sets each row's position: 12 rows always, plus the messaging and SIM rows when
     * their conditions hold, so 14 at most, and later rows shift when either is absent.
     */
    private void onReload() {
        ArrayList<String> data = new ArrayList<>();
        data.add(getString((R.string.settings_backup)));
        data.add(getString((R.string.settings_restore)));
        data.add(getString((R.string.settings_themes)));
        data.add(getString((R.string.settings_language)));
        data.add(getString((R.string.settings_reminder)));
        data.add(getString(R.string.settings_menu_conn));
        data.add(getString(R.string.settings_contact_settings));
        // This static flag is read again on every resume.
        if (IpMsgManager.enabled) {
            data.add(getString(R.string.activity_message_settings));
        }
        data.add(getString(R.string.settings_roloscope));
        data.add(getString((R.string.settings_notifications)));
        // The SIM row needs both checks true.
        if (DualSimUtil.getInstance().isLollipopOrLater() && DualSimUtil.getInstance().isDualSimReady(this)) {
            data.add(getString((R.string.settings_sim)));
        }
        data.add(getString((R.string.settings_menu_block_list)));
        data.add(getString((R.string.settings_authorize_accounts)));
        data.add(getString((R.string.settings_advanced)));

        // A new adapter replaces the old one on each resume, so restore state applied earlier is
        // discarded.
        SettingsAdapter adapter = new SettingsAdapter(ActivitySettings.this, data);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void updateRestoreProgress(int[] progressData) {
        // The cast relies on the adapter set by onReload, which onResume runs before the receivers
        // are registered.
        SettingsAdapter adapter = (SettingsAdapter) recyclerView.getAdapter();
        adapter.applyRestoreState(progressData);
    }

    private BroadcastReceiver smsRestoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                // getIntArray yields null if the key is missing, and that null is passed on
                // unchanged.
                int[] progressData = b.getIntArray("SmsRestoreProgressData");
                updateRestoreProgress(progressData);
            }
        }
    };

    private BroadcastReceiver callLogRestoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                int[] progressData = b.getIntArray("CallLogRestoreProgressData");
                updateRestoreProgress(progressData);
            }
        }
    };

    /**
     * Starts a restore with 333, then one with 222 through onRefresh, in that order.
     */
    private void isInstallIdPopupShown() {
        BackupController.getInstance().startRestore(333);
        onRefresh();
    }

    private void onRefresh() {
        BackupController.getInstance().startRestore(222);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK; any other result is only logged and ends here, whatever the request
        // code.
        if (resultCode != -1) {
            Utilities.logInfo(String.format("onActivityResult: res[%d] req[%d]", resultCode, requestCode));
            return;
        }

        // The request code is not checked, so any successful result starts both restores.
        isInstallIdPopupShown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views inflated afterwards use it.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_app_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        AnalyticsTracker.getInstance().trackEventStub("App Settings");

        recyclerView = (RecyclerView) findViewById(R.id.settings_recycler_view);
        itemDecoration = new DividerDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the divider that onCreate added.
        recyclerView.removeItemDecoration(itemDecoration);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registrations in onResume; progress sent while paused is not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsRestoreReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callLogRestoreReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading first means the adapter exists before the first progress broadcast can arrive.
        onReload();
        LocalBroadcastManager.getInstance(this).registerReceiver(smsRestoreReceiver, new IntentFilter("com.rolo.SmsRestoreProgress"));
        LocalBroadcastManager.getInstance(this).registerReceiver(callLogRestoreReceiver, new IntentFilter("com.rolo.CalllogRestoreProgress"));
    }
}
