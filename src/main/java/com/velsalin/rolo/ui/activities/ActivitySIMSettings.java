/*
 * Shows which SIM is used for calls and which for SMS, and lets the user change each through an
 * option dialog. refreshSimRows reads the stored choices, turns them into labels with getSimLabel
 * and wires the row clicks. The dialog reports back through onSelected, which refreshes the rows
 * again. The SMS row is hidden while this app is the default SMS app, which is checked again on
 * every resume, unless an SMS restore is running.
 */
package com.velsalin.rolo.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloLinearCard;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.dialogs.OptionListener;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

public class ActivitySIMSettings extends SyncResultActivity implements OptionListener {

    /**
     * Called by the option dialog after a choice, whichever of the two dialogs it came from. The
     * rows are re-read from preferences rather than taken from the argument.
     */
    @Override
    public void onSelected(int from_dialog) {
        refreshSimRows();
    }

    /**
     * A true argument hides the row. Callers pass isDefaultSmsApp, so the row is hidden when this
     * app is the default SMS app.
     */
    private void setSmsRowVisible(boolean hide) {
        // leave the sms row untouched while a restore is in progress
        if (SmsController.getInstance().isRestoreInProgress()) {
            return;
        }
        ((RoloLinearCard) findViewById(R.id.sim_settings_sms_container)).setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps a stored choice to display text. 0 and 1 name SIM 1 or SIM 2, with the carrier in
     * parentheses when one is known; 3 is the ask-every-time option; any other value gives null.
     * For example, option 1 with only one carrier name returned fails the length check and shows
     * SIM 2 with an empty suffix.
     */
    private String getSimLabel(int dualSimOption) {
        String[] carrierNames = DualSimUtil.getInstance().getCarrierNames(this);
        String carrierName;
        switch (dualSimOption) {
            case 0:
                if (carrierNames != null && carrierNames.length > 0 && !Utilities.isEmpty2(carrierNames[0]))
                    carrierName = "(" + carrierNames[0] + ")";
                else
                    carrierName = "";

                return getString(R.string.sim_card_settings_option_sim1_with_operator, carrierName);

            case 1:
                if (carrierNames != null && carrierNames.length > 1 && !Utilities.isEmpty2(carrierNames[1]))
                    carrierName = "(" + carrierNames[1] + ")";
                else
                    carrierName = "";

                return getString(R.string.sim_card_settings_option_sim2_with_operator, carrierName);

            case 3:
                return getString(R.string.sim_card_settings_option_ask_me);
        }
        return null;
    }

    /**
     * One listener serves both rows. The row's view id picks dialog 101 for calls or 102 for SMS,
     * and this activity is passed as the listener that receives the choice.
     */
    private View.OnClickListener simClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelper dialogHelper = new DialogHelper();
            switch (v.getId()) {
                case R.id.sim_settings_call_container:
                    dialogHelper.showOptionDialog(ActivitySIMSettings.this, 101, ActivitySIMSettings.this);
                    break;
                case R.id.sim_settings_sms_container:
                    dialogHelper.showOptionDialog(ActivitySIMSettings.this, 102, ActivitySIMSettings.this);
                    break;
            }
        }
    };

    private void refreshSimRows() {
        // A missing preference defaults to 3, so with nothing stored the row shows the
        // ask-every-time label.
        int selectedSimForCall = AppPreferences.getInt3("selected_sim_for_call", 3);
        TextView mTxtSubTxtCall = (TextView) findViewById(R.id.sim_settings_calls_sub_text);
        mTxtSubTxtCall.setText(getSimLabel(selectedSimForCall));
        findViewById(R.id.sim_settings_call_container).setOnClickListener(simClickListener);
        // Without the subscription API, the SMS row gets no click listener and shows the denied
        // text instead of a SIM choice.
        if (!DualSimUtil.getInstance().isSubscriptionApiAvailable()) {
            TextView mTxtSubTxtSms = (TextView) findViewById(R.id.sim_settings_sms_sub_text);
            mTxtSubTxtSms.setText(getString(R.string.sim_card_settings_sms_denied_title));
            findViewById(R.id.sim_settings_sms_feature_denied_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sim_settings_sms_container).setOnClickListener(simClickListener);
            findViewById(R.id.sim_settings_sms_feature_denied_text).setVisibility(View.GONE);
            int selectedSimForSms = AppPreferences.getInt3("selected_sim_for_sms", 3);
            TextView mTxtSubTxtSms = (TextView) findViewById(R.id.sim_settings_sms_sub_text);
            mTxtSubTxtSms.setText(getSimLabel(selectedSimForSms));
        }
        // Runs last, so the default-SMS-app check can hide the row after it has been filled in.
        setSmsRowVisible(SmsController.getInstance().isDefaultSmsApp());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_settings);
        Toolbar basicSettingsToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(basicSettingsToolbar);
        basicSettingsToolbar.setNavigationIcon(R.drawable.actionbar_back);
        basicSettingsToolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        basicSettingsToolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        basicSettingsToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        refreshSimRows();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on resume because the default SMS app can change while this screen is in the
        // background.
        setSmsRowVisible(SmsController.getInstance().isDefaultSmsApp());
    }

    @Override
    public void onReload() {

    }
}
