/*
 * Shows a congratulation message built from the stored referral invite, then sets the onboarding
 * state and opens the home screen. If no message can be built, it skips the screen and goes
 * straight to the home screen.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.ReceivedInvite;
import com.velsalin.rolo.ui.support.ReferralUtils;
import com.velsalin.rolo.util.Utilities;

public class CongratulateRefInvitee extends SyncResultActivity {
    /**
     * Stores onboarding state 256, starts HomeActivityNew and finishes this screen so back does
     * not return to it.
     */
    private void onReload() {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        startActivity(new Intent(this, HomeActivityNew.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReceivedInvite invite = ReferralUtils.loadInviteInfo();
        String congratsText = ReferralUtils.buildCongratulationMessage(invite);
        // An empty message is logged and bypasses the layout entirely.
        if (Utilities.isEmpty(congratsText)) {
            Utilities.logInfo("PANIC CongratulateRefInvitee: Cannot display invite: " + invite.toString());
            onReload();
            return;
        }
        Utilities.logInfo("CongratulateRefInvitee: using invite: " + invite.toString());
        setContentView(R.layout.congratulate_onboarding_invitee);
        ((TextView) findViewById(R.id.congratulatory_text_view)).setText(congratsText);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Takes a View so it fits the click-handler signature; it continues to the home screen like
     * the fallback path.
     */
    public void proceed(View view) {
        onReload();
    }
}
