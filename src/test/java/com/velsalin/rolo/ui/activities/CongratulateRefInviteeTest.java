package com.velsalin.rolo.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.ReferralUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The welcome an invited user sees after onboarding. */
@RunWith(RobolectricTestRunner.class)
public class CongratulateRefInviteeTest {

    @Before
    public void contactsAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void anInviteeIsWelcomedWithTheInvitationThenGoesHome() {
        ReferralUtils.parseInvitation("ref_code=ASHA30&inviter=Asha&free_days=30");
        CongratulateRefInvitee screen = Robolectric.buildActivity(CongratulateRefInvitee.class).setup().get();
        assertEquals("Asha invited you to Rolo: you get 30 days of Rolo Premium free.",
                ((TextView) screen.findViewById(R.id.congratulatory_text_view)).getText().toString());

        screen.proceed(null);
        assertEquals(256, AppPreferences.getInt("ONBOARDING_STATE", 0));
        assertEquals(HomeActivityNew.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAnInvitationItGoesStraightHome() {
        CongratulateRefInvitee screen = Robolectric.buildActivity(CongratulateRefInvitee.class).setup().get();
        assertEquals(HomeActivityNew.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
