/*
 * Shows a message that a restore is running, with a header tinted in the theme's accent color and
 * an OK button that just dismisses it; nothing is reported back to the caller. Showing is subject
 * to SafeActivityDialog's check that the activity is still alive.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;

/**
 * Dialog telling that a restore is in progress.
 */
public class RestoreProgressDialog extends SafeActivityDialog {

    public RestoreProgressDialog(Activity activity) {
        super(activity);
    }

    private void setupViews() {
        findViewById(R.id.restore_in_progress_header_layout).setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", getContext().getTheme()));
        findViewById(R.id.permission_dialog_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dismiss(); }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated before setupViews so the header and the button can be found.
        setContentView(R.layout.restore_progressing_dialog);
        setupViews();
        ThemeHelper.applyDialogParams(this);
    }
}
