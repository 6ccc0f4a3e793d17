package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.Utilities;

/**
 * Safe Dialog which can check with activity is alive and show the dialog..
 */
public class SafeActivityDialog extends Dialog {
    /**
     * Kept so show() can check the activity; with a null activity the dialog is never shown.
     */
    private Activity activity;

    public SafeActivityDialog(Activity activity) {
        // Every subclass gets the same dialog theme from ThemeHelper.
        super(activity, ThemeHelper.getDialogTheme());
        this.activity = activity;
    }

    /**
     * Safe show dialog when the activity is not finishing and ready to launch the popup
     */
    @Override
    public void show() {
        // A warning is logged instead of opening a window on an activity that is missing or
        // finishing.
        if (activity != null && !activity.isFinishing()) {
            super.show();
        } else {
            Utilities.log(Log.WARN, "Activity not alive. Couldn't show dialog.");
        }

    }
}
