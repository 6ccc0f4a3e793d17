package com.velsalin.rolo.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.activities.ActivityOnboardingV2;
import com.velsalin.rolo.ui.activities.ActivityProfileDetails;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Who invited the user, as ReferrerInfoDialog shows it: a new install from a friend's Play link
 * (Play's INSTALL_REFERRER broadcast) sees the friend's name and number on the welcome screen; a
 * signed-up user opening a friend's profile link sees them over the home screen and, when the friend
 * is in their phone book, opens their contact; a link to someone the server doesn't know says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralJobTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.start();
        server.registerUser("u77", "i77", "+919845012345");
        server.setName("u77", "Asha Rao");
        AppPreferences.putString("KEY_SERVER_URL", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNewInstallFromAFriendsLinkShowsTheFriendOnTheWelcome() throws Exception {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=google&utm_campaign=friends&uid=u77")
                .setPackage(ApplicationNekt.getAppContext().getPackageName());
        ApplicationNekt.getAppContext().sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildActivity(ActivityOnboardingV2.class).setup();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> "Asha Rao".equals(text(dialog, R.id.referrer_name)));
        assertEquals("+919845012345", text(dialog, R.id.referrer_phone_number));
        assertEquals("Asha Rao invited you to Rolo. Install now and connect.", text(dialog, R.id.referrer_description));
        assertEquals(dialog.getContext().getString(R.string.referrer_button_continue), text(dialog, R.id.submit_button));
        dialog.findViewById(R.id.submit_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSignedUpUserOpensTheFriendsContactFromTheirLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha R.", false, "098450 12345");
        phonebook.addContact(2, "Ben Okafor", false, "(415) 555-0101");
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        RoloWorkScheduler.scheduleContactCache();
        await(() -> ContactCache.getInstance().isInitialized());

        Intent opened = link("rolo://rolo.app/profiles/u77");
        assertTrue(opened.getBooleanExtra("isRedirectedFromDeepLinkReferrer", false));
        assertEquals("u77", AppPreferences.getString("KEY_INSTALL_REFERRER"));
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class, opened).setup().get();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final String viewContact = home.getString(R.string.referrer_button_view_contact);
        await(() -> viewContact.equals(text(dialog, R.id.submit_button)));
        assertEquals("Asha Rao invited you to Rolo.", text(dialog, R.id.referrer_description));

        dialog.findViewById(R.id.submit_button).performClick();
        assertFalse(dialog.isShowing());
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityProfileDetails.class.getName(), profile.getComponent().getClassName());
        assertEquals("Asha R.", ((ContactItem) profile.getParcelableExtra("userData")).getTitle());
    }

    @Test
    public void aLinkOfSomeoneTheServerDoesNotKnowSaysSo() throws Exception {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class,
                link("rolo://rolo.app/profiles/u404")).setup().get();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final String notFound = home.getString(R.string.referrer_error_profile_not_found);
        await(() -> notFound.equals(text(dialog, R.id.referrer_description)));
        assertEquals(home.getString(R.string.ok_button), text(dialog, R.id.submit_button));
        dialog.findViewById(R.id.submit_button).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Opens the link as Android does; gives the screen it opened. */
    private static Intent link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ParseDeepLinkActivity parse = Robolectric.buildActivity(ParseDeepLinkActivity.class, view).setup().get();
        return shadowOf(parse).getNextStartedActivity();
    }

    private static String text(Dialog dialog, int id) {
        if (id == R.id.submit_button) {
            return ((RoloButton) dialog.findViewById(id)).getText().toString();
        }
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Lets the server calls run until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
