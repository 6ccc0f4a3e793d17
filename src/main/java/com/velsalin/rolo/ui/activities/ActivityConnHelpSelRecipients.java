package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.RecipientAdapter;
import com.velsalin.rolo.ui.support.ResultCallback;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * Lets the user tick which Rolo connections a help request goes to; hands the ticked uids back
 * to the caller (ActivityPostReq) when the screen is left.
 */
public class ActivityConnHelpSelRecipients extends AppCompatActivity implements ResultCallback {
    /** Contact ids of the connections, in the order of EXTRA_RECIPIENT_UIDS. */
    public static final String EXTRA_RECIPIENT_CTC_IDS = "conn_help_recipient_ctc_ids";
    /** Rolo uids of the connections offered (in the result: the uids chosen). */
    public static final String EXTRA_RECIPIENT_UIDS = "conn_help_recipient_uids";
    /** Rolo uids ticked when the screen opens. */
    public static final String EXTRA_SELECTED_UIDS = "conn_help_selected_uids";

    private ArrayList<String> selectedUids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conn_help_sel_recipients);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Intent in = getIntent();
        ArrayList<String> ctcIds = in.getStringArrayListExtra(EXTRA_RECIPIENT_CTC_IDS);
        ArrayList<String> uids = in.getStringArrayListExtra(EXTRA_RECIPIENT_UIDS);
        ArrayList<String> selected = in.getStringArrayListExtra(EXTRA_SELECTED_UIDS);
        selectedUids = (selected != null) ? new ArrayList<>(selected) : new ArrayList<String>();

        RecyclerView list = (RecyclerView) findViewById(R.id.recipients_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        RecipientAdapter adapter = new RecipientAdapter(this);
        list.setAdapter(adapter);
        if (ctcIds != null && uids != null)
            adapter.setData(ctcIds, uids, selectedUids);
    }

    /** A connection's check box was ticked or cleared. */
    @Override
    public void onResult(boolean selected, String uid) {
        Utilities.log(5, "---> (ActivityConnHelpSelRecipients): " + uid + (selected ? " selected" : " unselected"));
        if (selected) {
            if (!selectedUids.contains(uid))
                selectedUids.add(uid);
        } else {
            selectedUids.remove(uid);
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RECIPIENT_UIDS, selectedUids);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }
}
