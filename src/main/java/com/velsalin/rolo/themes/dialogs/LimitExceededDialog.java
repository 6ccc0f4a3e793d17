/*
 * Shows one of two limit layouts, chosen by limitType, and wires its two buttons. In both layouts
 * one button only dismisses, and the other dismisses and then runs the optional Performable.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.dialogs.listeners.Performable;

/*
* Alert shown when the user reaches a limit
* */
public class LimitExceededDialog extends SafeActivityDialog {
    private int limitType;
    /**
     * May be null; both action buttons check it before calling.
     */
    private Performable listener;

    public LimitExceededDialog(Activity activity, int limitType, Performable listener) {
        super(activity);
        this.limitType = limitType;
        this.listener = listener;
    }


    private void setupPremiumButtons() {
        findViewById(R.id.try_now_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.premium_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes first, so perform runs after the dialog has been asked to close.
                dismiss();
                if (null != listener)
                    listener.perform();
            }
        });
    }

    private void setupLimitButtons() {
        findViewById(R.id.vcard_limit_alert_button_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.vcard_limit_alert_button_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (null != listener)
                    listener.perform();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // limitType 11 selects the premium layout and its buttons; every other value gets the
        // generic limit layout. The content view must be set before the setup methods run, since
        // they look up buttons in it.
        if(limitType==11) {

            setContentView(R.layout.visitingcard_premium_dialog);
            setupPremiumButtons();
        }
        else {

            setContentView(R.layout.vcard_limit_exceeded_alert);
            setupLimitButtons();

        }

        ThemeHelper.applyDialogParams(this);
    }
}
