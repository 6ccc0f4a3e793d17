package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.util.Utilities;

/**
 * Invites friends to Rolo: shows the invitation message and hands it to the app the user picks to
 * send it (SMS, mail, chat). INTENT_VIEW_TYPE_TO_DISPLAY says where the screen was opened from.
 */
public class ActivityInviteToRolo extends AppCompatActivity {

    private int viewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_to_rolo);
        viewType = getIntent().getIntExtra("INTENT_VIEW_TYPE_TO_DISPLAY", 1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.invite_to_rolo_title);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final String message = getString(R.string.invite_via_sms_content);
        ((TextView) findViewById(R.id.invite_message)).setText(message);
        findViewById(R.id.invite_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite(message);
            }
        });
    }

    private void shareInvite(String message) {
        Utilities.log(Log.WARN, "Invite to Rolo shared, opened from view type " + viewType);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(send, getString(R.string.invite_share_chooser)));
    }
}
