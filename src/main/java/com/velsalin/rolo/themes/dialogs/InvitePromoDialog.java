/*
 * Promotes inviting friends with an Invite button, a Not-now button and a don't-show-again toggle.
 * The toggle only flips the dontShowAgain field. The preference is written only when the user then
 * taps Invite, after which the invite activity is started from the host activity.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.activities.ActivityInviteToRolo;
import com.velsalin.rolo.util.Utilities;

public class InvitePromoDialog extends Dialog{

    private Activity activity;
    /**
     * Mirrors the toggle image's tag: false with tag 0, true with tag 1.
     */
    private boolean dontShowAgain = false;

    public InvitePromoDialog(Activity activity) {
        super(activity,ThemeHelper.getDialogTheme());
        this.activity = activity;
    }

    private void setupView() {
        // The header takes the colorAccent value resolved from the dialog's current theme.
        findViewById(R.id.promot_header_layout).setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("colorAccent",getContext().getTheme()));
        setupButtons();
        setupOptionToggle();
    }

    private void setupButtons() {

        findViewById(R.id.promot_btn_invite_friend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // The preference is saved only here, so a checked toggle followed by Not now saves
                // nothing.
                if(dontShowAgain)
                    AppPreferences.putBoolean("promot_dont_show_again", true);
                openInvite();
            }
        });

        findViewById(R.id.promot_btn_not_now).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void openInvite() {
        Intent i = new Intent(activity, ActivityInviteToRolo.class);
        // View type 3 is passed as an extra for ActivityInviteToRolo.
        i.putExtra("INTENT_VIEW_TYPE_TO_DISPLAY", 3);
        activity.startActivity(i);
    }

    private void setupOptionToggle() {
        final RelativeLayout optionLayout = (RelativeLayout) findViewById(R.id.select_option_layout);
        final ImageView optionImage = (ImageView) findViewById(R.id.select_option);

        // The tag holds the toggle state as an Integer. It must be set before any click, since the
        // listener unboxes it with an int cast.
        optionImage.setTag(0);
        optionImage.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));

        optionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap flips the image, the tag and dontShowAgain together, keeping them in
                // step.
                if(((int) optionImage.getTag()) == 0) {
                    optionImage.setTag(1);
                    optionImage.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));
                    dontShowAgain = true;
                }
                else {
                    dontShowAgain = false;
                    optionImage.setTag(0);
                    optionImage.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_invitation_promot);
        ThemeHelper.applyDialogParams(this);
        setupView();
    }
}
