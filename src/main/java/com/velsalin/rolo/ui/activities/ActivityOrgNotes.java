/*
 * Shows the notes history screen by placing a NotesFragment, with an "activityID" argument of 7,
 * into its container, and dismisses notification 7501 when opened. pendingAction is only ever 4 in
 * this class, so the fragment is always attached and the back arrow always finishes with
 * RESULT_OK.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.fragments.NotesFragment;
import com.velsalin.rolo.util.Utilities;

public class ActivityOrgNotes extends SyncResultActivity {

    private int pendingAction = 4;
    private NotesFragment notesFragment = null;

    /**
     * Reuses an existing fragment, and replace swaps out whatever the container currently holds.
     */
    private void onReload() {
        if (pendingAction == 4) {
            if (null == notesFragment) {
                notesFragment = new NotesFragment();
                Bundle mNotesBundle = new Bundle();
                // The 7 is boxed to an Integer and stored as a Serializable under the "activityID"
                // key.
                mNotesBundle.putSerializable("activityID", 7);
                notesFragment.setArguments(mNotesBundle);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.view_notes_history_fragment_container, notesFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_notes_history_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setTitleTextColor(Utilities.getColor(R.color.white));
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow returns RESULT_OK with an empty intent rather than cancelling.
                if (pendingAction == 4) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        onReload();
        AnalyticsTracker.getInstance().trackEventStub("View History notes");
        NotificationBuilder.getInstance().cancelNotification(7501);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the fragment reference, so a new activity instance builds its own fragment.
        notesFragment = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
