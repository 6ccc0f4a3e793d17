package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;

/**
 * Connection settings (from ActivitySettings): opens the lists of connections, of pending
 * requests and of sent requests.
 */
public class ActivityConnSettings extends SyncResultActivity {

    private void addRow(LinearLayout container, int titleRes, int summaryRes, final Class<?> target) {
        View row = LayoutInflater.from(this).inflate(R.layout.settings_text_row, container, false);
        ((TextView) row.findViewById(R.id.settings_text_row_title)).setText(titleRes);
        ((TextView) row.findViewById(R.id.settings_text_row_summary)).setText(summaryRes);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityConnSettings.this, target));
            }
        });
        container.addView(row);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_menu_conn);
        setSupportActionBar(toolbar);

        LinearLayout container = (LinearLayout) findViewById(R.id.settings_list_container);
        addRow(container, R.string.settings_conn_list, R.string.settings_conn_list_summary, ActivityConnectionsList.class);
        addRow(container, R.string.settings_conn_pending, R.string.settings_conn_pending_summary, ActivityPendingConnReqs.class);
        addRow(container, R.string.settings_conn_sent, R.string.settings_conn_sent_summary, ActivityConnectReqSent.class);
    }
}
