package com.velsalin.rolo.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.ReceivedInvite;
import com.velsalin.rolo.ui.support.ReferralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Play's INSTALL_REFERRER broadcast, as the Play Store sends it after an install. */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    private void installedWith(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer)
                .setPackage(ApplicationNekt.getAppContext().getPackageName());
        ApplicationNekt.getAppContext().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFriendsInvitationIsKeptForTheWelcome() {
        installedWith("ref_code=ASHA30&inviter=Asha%20Rao&free_days=30");
        ReceivedInvite invite = ReferralUtils.loadInviteInfo();
        assertTrue(invite.isValid());
        assertEquals("Asha Rao invited you to Rolo: you get 30 days of Rolo Premium free.",
                ReferralUtils.buildCongratulationMessage(invite));
        assertNull(AppPreferences.getString("KEY_INSTALL_REFERRER"));
    }

    @Test
    public void aCampaignInstallKeepsTheReferringUserAndAReferrerWithoutCodeKeepsNothing() {
        installedWith("utm_source=google&utm_campaign=spring&uid=u77");
        assertEquals("u77", AppPreferences.getString("KEY_INSTALL_REFERRER"));

        AppPreferences.remove("KEY_INSTALL_REFERRER");
        installedWith("utm_source=google");
        assertNull(AppPreferences.getString("KEY_INSTALL_REFERRER"));
        assertFalse(ReferralUtils.loadInviteInfo().isValid());
    }
}
