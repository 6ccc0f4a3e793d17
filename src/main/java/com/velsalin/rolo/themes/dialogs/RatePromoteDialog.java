/*
 * Asks the user to rate the app. Rate dismisses and opens the rating page, and not-now only
 * dismisses. The rating source passed in picks the message text and which preference flag is
 * recorded when the dialog is created.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.Utilities;

public class RatePromoteDialog extends SafeActivityDialog
{

    private Activity activity;
    private int ratingSource;

    public RatePromoteDialog(Activity activity, int ratingSource)
    {
        super(activity);
        this.activity = activity;
        this.ratingSource = ratingSource;
    }

    /**
     * Binds rate and cancel buttons.
     */
    private void bindButtons()
    {
        findViewById(R.id.rating_btn_rate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismisses before opening the rating page, so the dialog is already closing when
                // the page is launched.
                dismiss();
                rateApp();
            }
        });
        findViewById(R.id.rating_btn_not_now).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    /**
     * Opens the app rating page.
     */
    private void rateApp()
    {
        Utilities.openRatingPage(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate_promote);
        ThemeHelper.applyDialogParams(this);

        bindButtons();

        // The flag is written when the dialog is created, not when a button is pressed. A source
        // other than 101 or 102 keeps the layout's message and writes no flag.
        switch(ratingSource) {
            case 102:
                AppPreferences.putBoolean("rate_for_ip_msg_dialog_shown", true);
                TextView messageText = (TextView)findViewById(R.id.rating_message_text);
                messageText.setText(getContext().getString(R.string.rating_promote_dialog_message_rologram));
                break;
            case 101:
                AppPreferences.putBoolean("is_need_show_share_popup_in_sms", true);
                messageText = (TextView)findViewById(R.id.rating_message_text);
                messageText.setText(getContext().getString(R.string.rating_promote_dialog_message));
                break;
        }
    }
}
