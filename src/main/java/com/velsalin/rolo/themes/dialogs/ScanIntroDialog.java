/*
 * Introduces the scan feature in a dialog whose header is tinted with the theme's accent color and
 * whose OK button just dismisses it. It extends Dialog directly rather than SafeActivityDialog, so
 * show() makes no check on the activity's state.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;

/**
 * Scan Feature Intro Dialog
 */
public class ScanIntroDialog extends Dialog {

    public ScanIntroDialog(Activity context) {
        super(context, ThemeHelper.getDialogTheme());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scan_feature_intro);
        // Dialog parameters are applied here before the views are wired, while the other dialogs
        // apply them last.
        ThemeHelper.applyDialogParams(this);
        findViewById(R.id.scan_intro_header_layout).setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", getContext().getTheme()));
        findViewById(R.id.scan_intro_ok_btn_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
