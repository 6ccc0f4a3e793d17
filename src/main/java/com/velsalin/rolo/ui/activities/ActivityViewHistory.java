/*
 * Hosts a HistoryFragment for one contact. onCreate copies userData, phoneList, viewHistory and
 * rowPosition from the launching intent into the fragment's argument bundle, then replaces the
 * container's content with that fragment. The toolbar back arrow returns RESULT_OK with an empty
 * intent.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.fragments.HistoryFragment;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityViewHistory extends SyncResultActivity {


    /**
     * Read from the intent as a string and null when the extra is absent; it is then passed on to
     * the fragment as is.
     */
    String rowPosition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the layout inflates with it.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_notes_history_activity);
        ContactItem contactItem = getIntent().getParcelableExtra("userData");
        // The list passes through as a raw ArrayList; the fragment reads it from its arguments
        // under the same key.
        ArrayList phoneList = (ArrayList) getIntent().getSerializableExtra("phoneList");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow sends RESULT_OK with an empty intent, while the system back
                // button keeps the default canceled result.
                Intent result = new Intent();
                setResult(RESULT_OK, result);
                finish();

            }
        });

         rowPosition= getIntent().getStringExtra("rowPosition");

        //Add History Fragment to Activity

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        HistoryFragment f = new HistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("userData", contactItem);
        bundle.putSerializable("phoneList", phoneList);
        // The viewHistory extra is forwarded without being read here, so its type is whatever the
        // caller put in.
        bundle.putSerializable("viewHistory", getIntent().getSerializableExtra("viewHistory"));
        bundle.putSerializable("rowPosition", rowPosition);
        f.setArguments(bundle);
        // replace runs on every onCreate, including re-creation, so a new fragment takes the place
        // of any one held in the container.
        transaction.replace(R.id.view_notes_history_fragment_container, f);
        transaction.commit();

        // Reported through trackEventStub rather than trackEvent, which the other screens use.
        AnalyticsTracker.getInstance().trackEventStub("View History");


    }

    @Override
    protected void onStart() {

        // Does nothing beyond the superclass.
        super.onStart();
    }

}
