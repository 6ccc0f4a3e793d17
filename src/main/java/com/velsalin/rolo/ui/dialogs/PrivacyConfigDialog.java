/*
 * Dialog with two radio buttons for choosing public or private, preselected from the value passed
 * in. OK dismisses the dialog and reports whether the public button is checked; Cancel dismisses
 * and reports cancellation. Both go to the host activity, which must implement
 * PrivacyConfigListener. Touching outside also closes the dialog, with no listener call made from
 * this class.
 */
package com.velsalin.rolo.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.dialogs.SafeActivityDialog;

class PrivacyConfigDialog extends SafeActivityDialog {
    private Activity activity;
    private PrivacyConfigListener listener;
    private RadioButton privateButton;
    private RadioButton publicButton;
    private boolean isPublic;

    /**
     * The cast throws ClassCastException when the activity does not implement
     * PrivacyConfigListener.
     */
    public PrivacyConfigDialog(Activity activity, boolean isPublic) {
        super(activity);
        this.activity = activity;
        this.listener = (PrivacyConfigListener) activity;
        this.isPublic = isPublic;
    }

    private void setupControls() {
        privateButton = (RadioButton) findViewById(R.id.radio_btn_private);
        publicButton = (RadioButton) findViewById(R.id.radio_btn_public);

        privateButton.setChecked(!isPublic);
        publicButton.setChecked(isPublic);

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so the listener runs with the dialog already closed.
                PrivacyConfigDialog.this.dismiss();
                listener.onPublicChosen(publicButton.isChecked());
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyConfigDialog.this.dismiss();
                listener.onCancel();
            }
        });

        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Controls are looked up only after setContentView, since findViewById searches that
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_resp_priv_cfg_dialog);
        setupControls();
        ThemeHelper.applyDialogParams(this);
    }
}
