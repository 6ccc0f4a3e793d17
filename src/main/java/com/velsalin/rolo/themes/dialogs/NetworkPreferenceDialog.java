/*
 * Lets the user choose between Wi-Fi plus mobile data (1) and Wi-Fi only (2). The stored choice is
 * preselected. Picking a radio button saves the new value, closes the dialog and reports it
 * through the ScrollListener's onScrolled; Cancel closes the dialog and calls onScrollStart
 * instead.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners.ScrollListener;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeHelper;

public class NetworkPreferenceDialog extends SafeActivityDialog {

    private ScrollListener listener;

    public NetworkPreferenceDialog(Activity activity, ScrollListener listener) {
        super(activity);
        this.listener = listener;
    }

    private void setupViews() {

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();

                if (null != listener) {
                    listener.onScrollStart();
                }

            }

        });

        RadioButton wifiAndDataRadio = (RadioButton) findViewById(R.id.network_pref_radio_wifi_and_data);
        RadioButton wifiOnlyRadio = (RadioButton) findViewById(R.id.network_pref_radio_wifi_only);

        wifiAndDataRadio.setText(getContext().getString(R.string.dialog_network_pref_wifi_or_cellular));
        wifiOnlyRadio.setText(getContext().getString(R.string.dialog_network_pref_wifi_only));

        int setting = AppPreferences.getWifiOrMobileDataSetting();

        // Only 1 and 2 are recognised; any other stored value leaves both buttons unchecked.
        switch (setting) {

            case 1:
                wifiAndDataRadio.setChecked(true);
                break;

            case 2:
                wifiOnlyRadio.setChecked(true);
                break;
        }

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.network_pref_radio_group);

        // Registered after the preselection above, so the setChecked calls there do not fire this
        // listener and close the dialog at once.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Starts at 1, so an unexpected checkedId is saved as Wi-Fi plus mobile data.
                int setting = 1;

                switch (checkedId) {

                    case R.id.network_pref_radio_wifi_and_data:
                        setting = 1;
                        break;

                    case R.id.network_pref_radio_wifi_only:
                        setting = 2;
                        break;

                }

                dismiss();
                // Saved under "use_wifi_or_mobile_data" as the same 1 or 2 the listener receives.
                AppPreferences.putInt("use_wifi_or_mobile_data", setting);

                if (null != listener) {
                    listener.onScrolled(setting);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_network_preference_selection);
        setupViews();
        ThemeHelper.applyDialogParams(this);
    }
}
