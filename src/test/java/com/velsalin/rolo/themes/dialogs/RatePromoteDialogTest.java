package com.velsalin.rolo.themes.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The "rate Rolo" prompt, shown over the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RatePromoteDialogTest {

    @Test
    public void rologramPromptRemembersItWasShownAndRateOpensThePlayStorePage() {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Activity home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        RatePromoteDialog dialog = new RatePromoteDialog(home, 102);
        dialog.show();

        assertTrue(AppPreferences.getBoolean("rate_for_ip_msg_dialog_shown"));
        assertEquals(home.getString(R.string.rating_promote_dialog_message_rologram),
                ((TextView) dialog.findViewById(R.id.rating_message_text)).getText().toString());

        dialog.findViewById(R.id.rating_btn_rate).performClick();
        assertFalse(dialog.isShowing());
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.velsalin.rolo", opened.getDataString());
    }

    @Test
    public void notNowClosesWithoutOpeningAnything() {
        // Contacts may be read already: the home screen then asks for no permission at its start.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.GET_ACCOUNTS);
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Activity home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        RatePromoteDialog dialog = new RatePromoteDialog(home, 101);
        dialog.show();
        assertTrue(AppPreferences.getBoolean("is_need_show_share_popup_in_sms"));

        dialog.findViewById(R.id.rating_btn_not_now).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
