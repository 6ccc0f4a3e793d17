package com.velsalin.rolo.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;

public class ConnFeatureIntroDialog extends Dialog {

     /**
      * Stays null when no action is given; the OK button then only dismisses.
      */
     Listeners.ClickListener listener = null;

    /**
     * Constructor for initializing with the identifier of the theme to apply to this dialog.
     *
     * @param context       The context to use for inflating and creating views, and for accessing
     *                      the current theme.
     * @param cancelAction  notified when the OK button is clicked, may be null
     */
    public ConnFeatureIntroDialog(Activity context, Listeners.ClickListener cancelAction) {
        super(context, ThemeHelper.getDialogTheme());
        listener = cancelAction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_conn_feature_intro);
        ThemeHelper.applyDialogParams(this);

        // The header colour is resolved from colorAccent of the dialog's theme each time the
        // dialog is created.
        findViewById(R.id.conn_intro_header_layout).setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", getContext().getTheme()));

        findViewById(R.id.conn_intro_ok_btn_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The listener runs before dismiss, so the dialog is still showing when it is
                // called.
                if(listener != null)
                    listener.onClick();
                dismiss();
            }
        });
    }
}
