/*
 * Shows a permission onboarding prompt whose OK button either keeps its layout label or, when
 * showSettingsButton is false, switches to the settings label and reveals two step texts. On click
 * the dialog closes and hands the button's current label to the TextListener. The caller can tell
 * from that label which variant the user confirmed.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.listeners.TextListener;

public class PermissionOnboardDialog extends SafeActivityDialog {

    private TextListener permissionCallback;
    private boolean showSettingsButton = false;

    public PermissionOnboardDialog(Activity context, boolean showSettingsButton, TextListener permissionCallback) {
        super(context);
        this.showSettingsButton = showSettingsButton;
        this.permissionCallback = permissionCallback;
    }

    private void setupViews() {
        // The condition is negated: the settings label and step texts appear when
        // showSettingsButton is false.
        if(!showSettingsButton) {
            ((RoloButton)findViewById(R.id.permission_dialog_ok_button))
                    .setText(ApplicationNekt.getAppContext().getResources().getString(R.string.permission_popup_setting_button));
            TextView settingsStepText = (TextView)findViewById(R.id.permission_dialog_steps_text);
            TextView settingsStepText1 = (TextView)findViewById(R.id.permission_dialog_steps_text1);
            settingsStepText.setVisibility(View.VISIBLE);
            settingsStepText1.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.permission_onboard_header_layout).setBackgroundColor(
                ThemeColorResolver.getInstance().resolveColor("colorAccent", getContext().getTheme()));

        findViewById(R.id.permission_dialog_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(permissionCallback != null) {
                    // Passes the visible button text rather than a code. A null callback is
                    // skipped, but the dialog still dismisses.
                    permissionCallback.onText(((RoloButton)v).getText().toString());
                }
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_definition_dialog_onboard);
        setupViews();
        ThemeHelper.applyDialogParams(this);
    }
}
