package com.velsalin.rolo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityConnectionsList;
import com.velsalin.rolo.ui.activities.ActivityInviteToRolo;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Inviting contacts who are no Rolo users from the connections screen: a premium user's invite
 * goes out by the server's SMS to the contact's number; a contact with no number gets the invite
 * screen, which shares the invitation text.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteJobTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SettingsRows.signedInServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aContactIsInvitedBySmsAndOneWithoutANumberGetsTheInviteScreen() throws Exception {
        ConnectionsJobTest.setUpPhone();
        AppPreferences.putBoolean("KEY_PREMIUM_PAID", true);
        ActivityConnectionsList screen = ConnectionsJobTest.openConnections();
        List<String> rows = ConnectionsJobTest.shown(screen, R.id.recycler_view);
        for (int i = 0; i < 50 && !rows.contains("Chen Li"); i++) {
            rows = ConnectionsJobTest.shown(screen, R.id.recycler_view);
        }
        assertTrue(rows.toString(), rows.contains("Asha Rao") && rows.contains("Chen Li"));

        ConnectionsJobTest.clickIn(screen.findViewById(R.id.recycler_view), "Asha Rao", R.id.right_icon_layout);
        for (int i = 0; i < 50 && server.getSmsInvites().isEmpty(); i++) {
            HomeFeedJobTest.settle();
        }
        assertEquals(1, server.getSmsInvites().size());
        assertEquals("+91 98450 12345", server.getSmsInvites().get(0)[1]);

        ConnectionsJobTest.clickIn(screen.findViewById(R.id.recycler_view), "Chen Li", R.id.right_icon_layout);
        HomeFeedJobTest.settle();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityInviteToRolo.class.getName(), opened.getComponent().getClassName());
        ActivityInviteToRolo invite = Robolectric.buildActivity(ActivityInviteToRolo.class, opened).setup().get();
        invite.findViewById(R.id.invite_share_button).performClick();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(invite.getString(R.string.invite_via_sms_content), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, server.getSmsInvites().size());
    }
}
