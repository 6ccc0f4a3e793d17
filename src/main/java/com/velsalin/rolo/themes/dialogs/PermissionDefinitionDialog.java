/*
 * Explains a requested permission before the system prompt and reports back to a
 * PermissionRequester when the user confirms. The numeric permission code picks the header icon
 * and, in the settings variant, a step text telling the user where to enable the permission. The
 * list of permission names supplies the title and the description. setupViews fills all of this in
 * during onCreate and wires the single OK button.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.permission.PermissionRequester;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.util.PermissionTexts;

import java.util.ArrayList;

public class PermissionDefinitionDialog extends SafeActivityDialog {

    private PermissionRequester permissionRequester;

    private ArrayList<String> permissionNames;
    private int permissionCode;
    /**
     * When true, the OK button shows the settings label and the step text is made visible.
     */
    private boolean showSettings = false;

    public PermissionDefinitionDialog(Activity context, ArrayList<String> permissionNames, PermissionRequester permissionRequester, int permissionCode, boolean showSettings) {
        super(context);
        this.permissionNames = permissionNames;
        this.permissionRequester = permissionRequester;
        this.permissionCode = permissionCode;
        this.showSettings = showSettings;
    }


    /**
     * Maps each code to one of five icon groups (contacts, phone, sms, storage, reminders). Any
     * other code returns -1, and setupViews then keeps the layout's own image.
     */
    private int getPermissionIcon(int permissionCode) {
        int imageId = -1;
        switch(permissionCode) {

            // contacts
            case 98:
                imageId = R.drawable.contacts_permission;
                break;

            // phone
            case 101:
            case 103:
            case 105:
            case 108:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 121:
            case 122:
            case 123:
            case 126:
            case 132:
                imageId = R.drawable.phone_permission;
                break;

            // sms
            case 102:
            case 104:
            case 106:
            case 107:
            case 109:
            case 110:
            case 118:
            case 133:
            case 134:
                imageId = R.drawable.sms_permission;
                break;

            // storage
            case 119:
            case 120:
            case 124:
            case 127:
            case 135:
                imageId = R.drawable.media_permission;
                break;

            // reminders
            case 136:
                imageId = R.drawable.reminder_permission;
                break;
        }

        return imageId;
    }


    private void setupViews() {

        // view
        int imageId = getPermissionIcon(permissionCode);
        if(imageId != -1) {
            ((ImageView)findViewById(R.id.permission_dialog_image)).setImageResource(imageId);
        }

        // The header takes the colorAccent attribute resolved from the dialog context's theme, so
        // it follows the active theme.
        findViewById(R.id.permission_dialog_header_layout).setBackgroundColor(
                ThemeColorResolver.getInstance().resolveColor("colorAccent", getContext().getTheme()));

        ((TextView)findViewById(R.id.permission_dialog_content_text)).setText(PermissionTexts.getDescription(permissionNames));
        ((TextView)findViewById(R.id.permission_dialog_title_text)).setText(PermissionTexts.getTitle(permissionNames));

        // The button label and the step text are only changed in the settings variant; otherwise
        // the layout's defaults stay.
        if(showSettings) {
            ((RoloButton)findViewById(R.id.permission_dialog_ok_button))
                    .setText(ApplicationNekt.getAppContext().getResources().getString(R.string.permission_popup_setting_button));
            TextView settingsStepText = (TextView)findViewById(R.id.permission_dialog_steps_text);
            settingsStepText.setVisibility(View.VISIBLE);
            settingsStepText.setText(getSettingsStepText(permissionCode));
        }

        findViewById(R.id.permission_dialog_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog dismisses before the callback runs, and the requester receives 121 in
                // both the plain and the settings variants.
                dismiss();
                permissionRequester.onResult(121);
            }
        });


    }

    /**
     * Uses the same code groups for contacts, phone, sms and storage step strings. A code in none
     * of them, such as 136, returns null, which is then passed to setText.
     */
    private String getSettingsStepText(int permissionCode) {
        String settingsStepText = null;
        switch(permissionCode) {

            // contacts
            case 98:
                settingsStepText = ApplicationNekt.getAppContext().getResources().getString(R.string.permission_contacts_settings_step);
                break;

            // phone
            case 103:
            case 105:
            case 108:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 121:
            case 122:
            case 123:
            case 126:
            case 132:
                settingsStepText = ApplicationNekt.getAppContext().getResources().getString(R.string.permission_phone_settings_step);
                break;

            // sms
            case 101:
            case 102:
            case 104:
            case 106:
            case 107:
            case 109:
            case 110:
            case 118:
            case 133:
            case 134:
                settingsStepText = ApplicationNekt.getAppContext().getResources().getString(R.string.permission_sms_settings_step);
                break;

            // storage
            case 119:
            case 120:
            case 124:
            case 127:
            case 135:
                settingsStepText = ApplicationNekt.getAppContext().getResources().getString(R.string.permission_storage_settings_step);
                break;

        }
        return settingsStepText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews needs the inflated layout, so it must come after setContentView.
        setContentView(R.layout.permission_definition_dialog);
        setupViews();
        ThemeHelper.applyDialogParams(this);

    }
}
