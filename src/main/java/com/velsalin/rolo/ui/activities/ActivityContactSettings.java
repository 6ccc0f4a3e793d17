package com.velsalin.rolo.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeHelper;

/**
 * Contact settings (from ActivitySettings): whether contacts without a phone number are listed,
 * and whether birthdays and events go to the phone's calendar.
 */
public class ActivityContactSettings extends SyncResultActivity {

    private void addToggle(LinearLayout container, int titleRes, final String key) {
        View row = LayoutInflater.from(this).inflate(R.layout.switch_view_with_text, container, false);
        ((TextView) row.findViewById(R.id.header_text)).setText(titleRes);
        SwitchCompat toggle = (SwitchCompat) row.findViewById(R.id.tagSwitch);
        toggle.setChecked(AppPreferences.getBoolean(key, false));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.putBoolean(key, isChecked);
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
        toolbar.setTitle(R.string.settings_contact_settings);
        setSupportActionBar(toolbar);

        LinearLayout container = (LinearLayout) findViewById(R.id.settings_list_container);
        addToggle(container, R.string.settings_show_no_number_contacts, "PREF_SHOW_NO_NUMBER_CONTACTS");
        addToggle(container, R.string.settings_calendar_export, "is_cal_exp_enabled");
    }
}
