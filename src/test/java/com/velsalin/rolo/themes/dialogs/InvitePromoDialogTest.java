package com.velsalin.rolo.themes.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityInviteToRolo;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The invite prompt over the home screen, and the invite screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class InvitePromoDialogTest {

    @Test
    public void inviteWithDontShowAgainOpensTheInviteScreenWhichSharesTheInvitation() {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Activity home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        InvitePromoDialog dialog = new InvitePromoDialog(home);
        dialog.show();
        dialog.findViewById(R.id.select_option_layout).performClick();
        dialog.findViewById(R.id.promot_btn_invite_friend).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(AppPreferences.getBoolean("promot_dont_show_again"));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityInviteToRolo.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("INTENT_VIEW_TYPE_TO_DISPLAY", 0));

        ActivityInviteToRolo invite = Robolectric.buildActivity(ActivityInviteToRolo.class, opened).setup().get();
        String message = ((TextView) invite.findViewById(R.id.invite_message)).getText().toString();
        invite.findViewById(R.id.invite_share_button).performClick();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notNowOpensNothingAndKeepsThePromptComing() {
        // Contacts may be read already: the home screen then asks for no permission at its start.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.GET_ACCOUNTS);
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Activity home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        InvitePromoDialog dialog = new InvitePromoDialog(home);
        dialog.show();
        dialog.findViewById(R.id.select_option_layout).performClick();
        dialog.findViewById(R.id.promot_btn_not_now).performClick();

        assertFalse(dialog.isShowing());
        assertFalse(AppPreferences.getBoolean("promot_dont_show_again"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
