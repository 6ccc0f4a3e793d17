/*
 * Lets the user pick the default SIM for calls or for messages, stored in AppPreferences under a
 * key chosen by the request type. setupViews labels the header and both SIM options, pre-checks
 * the radio button matching the stored value, and only then attaches the change listener. Picking
 * an option closes the dialog, writes the new value and passes it to the OptionListener; tapping
 * outside closes it without saving.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.dialogs.OptionListener;
import com.velsalin.rolo.util.Utilities;

public class SimConfigDialog extends SafeActivityDialog {
    /**
     * Kept here for string lookups and the carrier name query; the superclass holds its own
     * private copy for its show() check.
     */
    private Activity activity;
    private int requestType;
    private OptionListener listener;

    public SimConfigDialog(Activity activity, int requestType, OptionListener listener) {
        super(activity);
        this.activity = activity;
        this.requestType = requestType;
        this.listener = listener;
    }

    private void setupViews() {
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 101 configures calls, 102 configures messages
        String key = null;
        if (requestType == 101) {
            (((TextView) findViewById(R.id.sim_config_dialog_header_text))).setText(activity.getString(R.string.sim_card_settings_calls));
            key = "selected_sim_for_call";
        } else if (requestType == 102) {
            (((TextView) findViewById(R.id.sim_config_dialog_header_text))).setText(activity.getString(R.string.sms));
            key = "selected_sim_for_sms";
        }

        RadioButton sim1Radio = (RadioButton) findViewById(R.id.sim_config_radio_sim1);
        RadioButton sim2Radio = (RadioButton) findViewById(R.id.sim_config_radio_sim2);

        String[] carrierNames = DualSimUtil.getInstance().getCarrierNames(activity);
        // Carrier names are used only when exactly two are returned; for example {"A", ""} fills
        // the SIM 1 format with "(A)" and leaves SIM 2 with its layout text, while any other
        // result fills both formats with an empty string.
        if (carrierNames != null && carrierNames.length == 2) {
            if (!Utilities.isNullOrEmpty(carrierNames[0])) {
                sim1Radio.setText(activity.getString(R.string.sim_card_settings_option_sim1_with_operator, "(" + carrierNames[0] + ")"));
            }
            if (!Utilities.isNullOrEmpty(carrierNames[1])) {
                sim2Radio.setText(activity.getString(R.string.sim_card_settings_option_sim2_with_operator, "(" + carrierNames[1] + ")"));
            }
        } else {
            sim1Radio.setText(activity.getString(R.string.sim_card_settings_option_sim1_with_operator, ""));
            sim2Radio.setText(activity.getString(R.string.sim_card_settings_option_sim2_with_operator, ""));
        }

        // 0 = SIM 1, 1 = SIM 2, 3 = ask every time
        int currentConfig = AppPreferences.getInt(key, 3);
        switch (currentConfig) {
            case 0: {
                sim1Radio.setChecked(true);
                break;
            }
            case 1: {
                sim2Radio.setChecked(true);
                break;
            }
            case 3: {
                (((RadioButton) findViewById(R.id.sim_config_radio_ask_me))).setChecked(true);
                break;
            }
        }

        // The change listener is attached only after the pre-check above, so restoring the saved
        // selection neither writes nor dismisses; the key is copied into a final local for the
        // anonymous class to capture.
        final String finalKey = key;
        ((RadioGroup) findViewById(R.id.sim_config_radio_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Defaults to ask every time (3) if the checked id matches none of the three
                // buttons.
                int option = 3;
                switch (checkedId) {
                    case R.id.sim_config_radio_ask_me: {
                        option = 3;
                        break;
                    }
                    case R.id.sim_config_radio_sim1: {
                        option = 0;
                        break;
                    }
                    case R.id.sim_config_radio_sim2: {
                        option = 1;
                        break;
                    }
                }
                // Dismisses first, then saves and notifies; choosing the radio that is already
                // checked fires no change, so the dialog stays open.
                dismiss();
                AppPreferences.putInt(finalKey, option);
                listener.onSelected(option);
            }
        });
        // Tapping outside cancels, which leaves the stored preference untouched.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sim_configuration_dialog);
        setupViews();
        ThemeHelper.applyDialogParams(this);
    }
}
