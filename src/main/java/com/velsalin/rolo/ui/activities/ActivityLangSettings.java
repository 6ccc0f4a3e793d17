package com.velsalin.rolo.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.language.T9Language;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.dialogs.listeners.LanguageDialog;

/**
 * Language settings (from ActivitySettings): shows the dialer search (T9) language and changes
 * it through LanguageDialog.
 */
public class ActivityLangSettings extends SyncResultActivity {

    private TextView languageSummary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_language);
        setSupportActionBar(toolbar);

        LinearLayout container = (LinearLayout) findViewById(R.id.settings_list_container);
        View row = LayoutInflater.from(this).inflate(R.layout.settings_text_row, container, false);
        ((TextView) row.findViewById(R.id.settings_text_row_title)).setText(R.string.settings_t9_language);
        languageSummary = (TextView) row.findViewById(R.id.settings_text_row_summary);
        languageSummary.setText(T9Language.getInstance().getLanguageName());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageDialog dialog = new LanguageDialog(ActivityLangSettings.this);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        languageSummary.setText(T9Language.getInstance().getLanguageName());
                    }
                });
                dialog.show();
            }
        });
        container.addView(row);
    }
}
