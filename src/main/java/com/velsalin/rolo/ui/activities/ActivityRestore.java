package com.velsalin.rolo.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.util.Utilities;

/**
 * Restores the call history and the messages of the user's backup into the phone, one kind at a
 * time, showing how far each restore has got.
 */
public class ActivityRestore extends SyncResultActivity {

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean calls = "com.rolo.CalllogRestoreProgress".equals(intent.getAction());
            int[] data = intent.getIntArrayExtra(calls ? "CallLogRestoreProgressData" : "SmsRestoreProgressData");
            if (data != null) {
                // kind, done, total, duplicates, state (1 = finished)
                showProgress(calls ? 333 : 222, data[1] + data[3], data[2], data[4] == 1);
            }
        }
    };

    private int countBackedUp(int type) {
        Cursor cursor = type == 333 ? LogsDatabase.getInstance().queryType333Logs() : LogsDatabase.getInstance().queryType222Logs();
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private void bindRow(final int type, int countId, int buttonId) {
        ((TextView) findViewById(countId)).setText(String.valueOf(countBackedUp(type)));
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRestore(type);
            }
        });
    }

    private void startRestore(int type) {
        int result = BackupController.getInstance().startRestore(type);
        TextView status = (TextView) findViewById(R.id.restore_status_text);
        if (result == 1) {
            status.setText(R.string.restore_started);
            showProgress(type, 0, 0, false);
        } else if (result == -2) {
            status.setText(R.string.restore_busy);
        } else {
            status.setText(R.string.restore_no_backup);
        }
        Utilities.log(5, "Restore of " + type + " requested: " + result);
    }

    private void showProgress(int type, int done, int total, boolean finished) {
        ProgressBar bar = (ProgressBar) findViewById(type == 333 ? R.id.restore_calls_progress : R.id.restore_sms_progress);
        bar.setVisibility(View.VISIBLE);
        bar.setMax(Math.max(total, 1));
        bar.setProgress(finished ? bar.getMax() : done);
        if (finished) {
            ((TextView) findViewById(R.id.restore_status_text)).setText(R.string.restore_completed);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.restore_title));
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bindRow(333, R.id.restore_calls_count, R.id.restore_calls_button);
        bindRow(222, R.id.restore_sms_count, R.id.restore_sms_button);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.rolo.CalllogRestoreProgress");
        filter.addAction("com.rolo.SmsRestoreProgress");
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }
}
