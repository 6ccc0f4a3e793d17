/*
 * Builds an about screen from rowIds. onReload fills the list with seven ids, and
 * isInstallIdPopupShown clears contentLayout and renders one row per id in list order, each with a
 * themed divider. Terms and privacy rows first pass a connectivity check (onRefresh) before
 * opening WebViewActivity. Release notes and acknowledgements open it without the check, each with
 * its own web_view_type. FAQ and feedback rows behave as on the help screen, and all rows are
 * rebuilt on every onPostResume so the unread badge is refreshed.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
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
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityInfo extends SyncResultActivity implements NotificationListener {
    /**
     * These ids are case labels in renderRow, so they must stay final compile-time constants and
     * distinct. Their numeric order does not set the display order; the order of rowIds does.
     */
    final int versionRowId = 100;
    final int termsRowId = 101;
    final int policyRowId = 102;
    final int releaseNotesRowId = 103;
    final int faqRowId = 104;
    final int feedbackRowId = 105;
    final int acknowledgementsRowId = 106;

    ArrayList<Integer> rowIds = new ArrayList<>();

    LinearLayout contentLayout;
    CoordinatorLayout coordinatorLayout;

    /**
     * Appends in display order: version, release notes, terms, policy, acknowledgements, feedback,
     * FAQ. It is called once from onCreate, and a second call would duplicate every row.
     */
    private void onReload() {
        rowIds.add(versionRowId);
        rowIds.add(releaseNotesRowId);
        rowIds.add(termsRowId);
        rowIds.add(policyRowId);
        rowIds.add(acknowledgementsRowId);
        rowIds.add(feedbackRowId);
        rowIds.add(faqRowId);
    }

    private void bindVersionRow(View row){
        TextView versionTextView = row.findViewById(R.id.settings_about_version_text);
        // The version text is a fixed literal shown as is; it is not read from the package at
        // runtime.
        String version = "2.6.0.69";
        versionTextView.setText(version);

        // Returning false leaves the long press unconsumed, so it has no effect of its own.
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
    }

    private void isInstallIdPopupShown(){
        // Clears the layout first, so the rebuild from onPostResume replaces the rows instead of
        // appending to them.
        contentLayout.removeAllViews();
        for(int index = 0; index<rowIds.size(); index++){
            renderRow(index);
        }
    }

    /**
     * Every inflated row goes through styleDivider. All three layouts used here
     * (app_settings_about, app_settings_simple and help_menu_row) must therefore contain a view
     * with id gap that has LinearLayout parameters, or the cast in styleDivider fails. An id with
     * no case adds nothing.
     */
    private void renderRow(int index) {
        View row = null;

        switch(rowIds.get(index))
        {
            case versionRowId:
                row = LayoutInflater.from(this).inflate(R.layout.app_settings_about, null);
                bindVersionRow(row);
                break;

            case termsRowId:
                row = LayoutInflater.from(this).inflate(R.layout.app_settings_simple, null);
                bindTermsRow(row);
                break;

            case policyRowId:
                row = LayoutInflater.from(this).inflate(R.layout.app_settings_simple, null);
                bindPolicyRow(row);
                break;

            case acknowledgementsRowId:
                row = LayoutInflater.from(this).inflate(R.layout.app_settings_simple, null);
                bindAcknowledgementsRow(row);
                break;

            case releaseNotesRowId:
                row = LayoutInflater.from(this).inflate(R.layout.app_settings_simple, null);
                bindReleaseNotesRow(row);
                break;

            case faqRowId:
                row = LayoutInflater.from(this).inflate(R.layout.help_menu_row, null);
                bindFaqRow(row);
                break;

            case feedbackRowId:
                row = LayoutInflater.from(this).inflate(R.layout.help_menu_row, null);
                bindFeedbackRow(row);
                break;

        }
        if (row != null) {
            styleDivider(row);
            contentLayout.addView(row);
        }
    }

    /**
     * Does nothing while offline. Otherwise it opens WebViewActivity with web_view_type 221,
     * started from the clicked view's context.
     */
    private void openTermsPage(View view){
        if(!onRefresh()) return;

        Intent give = new Intent(view.getContext(), WebViewActivity.class);
        give.putExtra("web_view_type", 221);
        view.getContext().startActivity(give);
    }

    private void bindTermsRow(View row) {
        TextView text = row.findViewById(R.id.settings_about_text);
        text.setText(getString(R.string.terms));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsPage(view);
            }});
    }

    /**
     * Returns true when Utilities.isConnectedForSync() holds. Otherwise it logs the
     * internet_not_available text, calls showSyncStatus(1) and returns false. Terms and privacy
     * policy both use this as a gate.
     */
    private boolean onRefresh(){

        boolean allow = true;
        if(!Utilities.isConnectedForSync()){
            allow = false;
            Utilities.log(5,  ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
            showSyncStatus(1);
        }
        return allow;

    }

    /**
     * Opens web_view_type 223 with no connectivity check, unlike terms and privacy policy.
     */
    private void openReleaseNotes(View view){

            Intent give = new Intent(view.getContext(), WebViewActivity.class);
            give.putExtra("web_view_type", 223);
            view.getContext().startActivity(give);

    }

    /**
     * Same gating as openTermsPage, but with web_view_type 222.
     */
    private void openPrivacyPolicy(View view){
        if(!onRefresh()) return;

        Intent give = new Intent(view.getContext(), WebViewActivity.class);
        give.putExtra("web_view_type", 222);
        view.getContext().startActivity(give);
    }

    /**
     * Opens web_view_type 224 with no connectivity check.
     */
    private void openAcknowledgements(View view){

        Intent give = new Intent(view.getContext(), WebViewActivity.class);
        give.putExtra("web_view_type", 224);
        view.getContext().startActivity(give);
    }

    private void bindReleaseNotesRow(View row) {
        TextView text = row.findViewById(R.id.settings_about_text);
        text.setText(ApplicationNekt.getAppContext().getResources().getString(R.string.release_notes));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReleaseNotes(view);
            }});
    }

    private void bindPolicyRow(View row) {
        TextView text = row.findViewById(R.id.settings_about_text);
        text.setText(R.string.policy);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicy(view);
            }});
    }

    private void bindAcknowledgementsRow(View row) {
        TextView text = row.findViewById(R.id.settings_about_text);
        text.setText(R.string.ack);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAcknowledgements(view);
            }});
    }

    /**
     * Sets the divider height to dividerHeight in pixels and its color from the current theme's
     * divider_color. The parameters are changed in place, before renderRow adds the row, so they
     * take effect at first layout.
     */
    private void styleDivider(View row){
        View view = row.findViewById(R.id.gap);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)(view.getLayoutParams());
        params.height = (int)(getResources().getDimension(R.dimen.dividerHeight));
        view.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("divider_color", getTheme()));
    }

    private void bindFaqRow(View row){
        final TextView title = row.findViewById(R.id.menu_title);
        title.setText(getResources().getString(R.string.section_name_Faq));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showFaq();
            }});
    }

    /**
     * The badge is styled by ThemeHelper before the asynchronous count arrives. Only the count is
     * used: a count of 0 or less hides the badge but keeps its space, and a positive count is
     * shown as digits.
     */
    private void bindFeedbackRow(View row) {
        final TextView title = row.findViewById(R.id.menu_title);
        final TextView badge = row.findViewById(R.id.badge);
        ThemeHelper.applyInfoBadge(badge);
        title.setText(getResources().getString(R.string.activity_name_Feedback));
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
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Here the theme is applied after super.onCreate but before setContentView, so the
        // inflated layout uses it.
        ThemeHelper.applyActivityTheme(this);

        setContentView(R.layout.activity_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentLayout = findViewById(R.id.content_layout);
        onReload();
        // Needs contentLayout set and rowIds filled first, which is why it follows the two calls
        // above.
        isInstallIdPopupShown();
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the listener is held only while the screen
        // is in the foreground.
        NotificationHelper.getInstance().removeListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Rebuilds all rows, which also re-requests the feedback unread count.
        isInstallIdPopupShown();
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationHelper.getInstance().addListener(this);
    }
}
