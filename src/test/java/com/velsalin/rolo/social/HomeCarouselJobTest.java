package com.velsalin.rolo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.fragments.HomeFragment;
import com.velsalin.rolo.util.ConnUtils;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The home tab's carousel of favourites to invite, once the contacts are set up: a premium user's
 * invite goes out by the server's SMS to the contact's number; a contact with no number can't be
 * invited and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCarouselJobTest {

    private LocalServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFavouriteIsInvitedFromTheCarouselAndOneWithoutANumberIsNot() throws Exception {
        server = SettingsRows.signedInServer();
        ConnectionsJobTest.setUpPhone();
        AppPreferences.setSystemSetup(109);
        AppPreferences.putBoolean("KEY_PREMIUM_PAID", true);

        HomeFragment tab = HomeFeedJobTest.startHome(4);
        RecyclerView cards = tab.getView().findViewById(R.id.recyclerview);
        View carousel = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (tab.cardAdapter.getItemViewType(cards.getChildAdapterPosition(cards.getChildAt(i))) == 3007) {
                carousel = cards.getChildAt(i);
            }
        }
        assertNotNull(carousel);
        RecyclerView invitees = carousel.findViewById(R.id.recyclerview);
        invitees.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        invitees.layout(0, 0, 1080, 600);

        ConnectionsJobTest.clickIn(invitees, "Asha Rao", R.id.invite_btn);
        for (int i = 0; i < 50 && server.getSmsInvites().isEmpty(); i++) {
            HomeFeedJobTest.settle();
        }
        assertEquals(1, server.getSmsInvites().size());
        assertEquals("+91 98450 12345", server.getSmsInvites().get(0)[1]);
        HomeFeedJobTest.settle();
        assertEquals(tab.getString(R.string.sent_invite_via_free_sms_formatted, "Asha Rao"), ShadowToast.getTextOfLatestToast());

        invitees.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        invitees.layout(0, 0, 1080, 600);
        ConnectionsJobTest.clickIn(invitees, "Chen Li", R.id.invite_btn);
        HomeFeedJobTest.settle();
        HomeFeedJobTest.settle();
        assertEquals(ConnUtils.getErrorMessage(348), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getSmsInvites().size());
    }
}
