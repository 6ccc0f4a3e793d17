/*
 * Builds a help screen from a list of row ids. onReload fills menuItems with the feedback and FAQ
 * ids, and isInstallIdPopupShown clears contentLayout and inflates one help_menu_row per id, in
 * list order. The FAQ row opens Utilities.showFaq. The feedback row opens Freshchat conversations
 * and shows an unread-count badge that is fetched asynchronously. Rows are rebuilt in onCreate and
 * again on every onPostResume, so the count is requested afresh each time the screen comes back.
 */
package com.velsalin.rolo.ui.activities;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationHelper;
import com.velsalin.rolo.Notifications.NotificationListener;
import com.velsalin.rolo.R;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityHelp extends SyncResultActivity implements NotificationListener {
    LinearLayout contentLayout;
    CoordinatorLayout coordinatorLayout;
    /**
     * Used as case labels in renderRow, so they must stay final with constant initializers and
     * distinct from each other.
     */
    final int faqItemId = 100;
    final int feedbackItemId = 101;
    ArrayList<Integer> menuItems = new ArrayList<>();


    /**
     * Appends rather than replaces, so each call adds another pair of rows; it is called once,
     * from onCreate. Feedback is added first, so it is listed above FAQ.
     */
    private void onReload() {
        menuItems.add(feedbackItemId);
        menuItems.add(faqItemId);

    }

    private void bindFaqRow(View row){
        TextView title = row.findViewById(R.id.menu_title);
        title.setText(getResources().getString(R.string.section_name_Faq));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showFaq();
            }});
    }

    /**
     * Clears the layout before re-rendering, so the repeated calls from onPostResume rebuild the
     * rows instead of stacking copies.
     */
    private void isInstallIdPopupShown(){
        contentLayout.removeAllViews();
        for(int index=0;index<menuItems.size();index++){
            renderRow(index);
        }
    }

    /**
     * An id with no matching case leaves row null, and nothing is added. Rows are inflated without
     * a parent, so addView gives them default LinearLayout parameters.
     */
    private void renderRow(int index) {
        View row = null;

        switch(menuItems.get(index))
        {
            case faqItemId:
                row = LayoutInflater.from(this).inflate(R.layout.help_menu_row, null);
                bindFaqRow(row);
                break;

            case feedbackItemId:
                row = LayoutInflater.from(this).inflate(R.layout.help_menu_row, null);
                bindFeedbackRow(row);
                break;

        }
        if (row != null) {
            contentLayout.addView(row);
        }
    }

    private void bindFeedbackRow(View row) {
        final TextView title = row.findViewById(R.id.menu_title);
        final TextView badge = row.findViewById(R.id.badge);
        title.setText(getResources().getString(R.string.activity_name_Feedback));
        // Only the count is used; the callback status is ignored. A count of 0 or less makes the
        // badge INVISIBLE, which keeps its layout space, and any positive count is shown as plain
        // digits.
        Freshchat.getInstance(ApplicationNekt.getAppContext()).getUnreadCountAsync(new UnreadCountCallback() {
            @Override
            public void onResult(FreshchatCallbackStatus status, int count) {
                if(count > 0){
                    badge.setText(String.valueOf(count));
                    badge.setVisibility(View.VISIBLE);
                }else{
                    badge.setVisibility(View.INVISIBLE);
                }
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showFreshchatConversations();
            }});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentLayout = findViewById(R.id.content_layout);
        onReload();
        isInstallIdPopupShown();
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters here to pair with the registration in onResume, so the listener is held only
        // while the screen is in the foreground.
        NotificationHelper.getInstance().removeListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Rebuilding here re-runs bindFeedbackRow, which fetches a fresh unread count.
        isInstallIdPopupShown();
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationHelper.getInstance().addListener(this);
    }
}
