package com.velsalin.rolo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityInfo;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.ui.activities.ActivityTour;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.activities.WebViewActivity;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Links into the app (rolo://...), as Android hands them to ParseDeepLinkActivity: each opens the
 * screen its last path segment names once the user is signed up; before that only help and the tour
 * open. The about screen opens the release notes and acknowledgements shipped with the app; the
 * app_reset_fcm link hands the push token to the support chat again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {

    @Test
    public void aboutLinkOpensInfoWhoseReleaseNotesComeFromTheAppsPages() throws Exception {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Intent opened = link("rolo://rolo.app/app_about");
        assertEquals(ActivityInfo.class.getName(), opened.getComponent().getClassName());

        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, opened).setup().get();
        ViewGroup rows = (ViewGroup) info.findViewById(R.id.content_layout);
        assertEquals(7, rows.getChildCount());
        assertEquals(info.getString(R.string.release_notes),
                ((TextView) rows.getChildAt(1).findViewById(R.id.settings_about_text)).getText().toString());
        rows.getChildAt(1).performClick();
        Intent notes = shadowOf(info).getNextStartedActivity();
        assertEquals(223, notes.getIntExtra("web_view_type", 0));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, notes).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/releasenotes.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(asset(page, "releasenotes.html").contains("Rolo"));
        assertTrue(asset(page, "ack.html").contains("Apache License"));
    }

    @Test
    public void linksOpenTheirScreenOrATab() {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        assertEquals(ActivitySettings.class.getName(),
                link("rolo://rolo.app/app_settings").getComponent().getClassName());
        Intent tab = link("rolo://rolo.app/app_tab_3");
        assertEquals(HomeActivityNew.class.getName(), tab.getComponent().getClassName());
        assertEquals(3, tab.getIntExtra("selected_tab_from_deep_link", -1));
        assertNull(link("rolo://rolo.app/no_such_screen"));
    }

    @Test
    public void resetPushLinkHandsThePushTokenOnAgain() throws Exception {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        assertNull(link("rolo://rolo.app/app_reset_fcm"));
        assertTrue(SettingsRows.waitFor(() -> logged("FCM Reset done from deeplink")));
        assertFalse(logged("no operation for task type 197"));
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Rolo")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void beforeSignUpOnlyTheTourAndHelpOpen() {
        assertNull(link("rolo://rolo.app/app_settings"));
        assertEquals(ActivityTour.class.getName(),
                link("rolo://rolo.app/app_tour").getComponent().getClassName());
    }

    @Test
    public void tourStartsLearningAndResumesWhereItWasLeft() {
        Intent opened = link("rolo://rolo.app/app_tour");
        ActivityTour tour = Robolectric.buildActivity(ActivityTour.class, opened).setup().get();
        assertEquals(tour.getString(R.string.tour_start_learning),
                ((TextView) tour.findViewById(R.id.tour_button_text)).getText().toString());
        tour.findViewById(R.id.tour_start_layout).performClick();
        assertEquals(1, AppPreferences.getInt("LAST_SAVED_PAGE"));
        tour.findViewById(R.id.tour_skip_button).performClick();
        assertTrue(tour.isFinishing());

        ActivityTour again = Robolectric.buildActivity(ActivityTour.class, opened).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) again.findViewById(R.id.tour_view_pager)).getCurrentItem());
    }

    /** Opens the link as Android does; gives the screen it opened, or null. */
    private static Intent link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        assertEquals(ParseDeepLinkActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        ParseDeepLinkActivity parse = Robolectric.buildActivity(ParseDeepLinkActivity.class, view).setup().get();
        assertTrue(parse.isFinishing());
        return shadowOf(parse).getNextStartedActivity();
    }

    private static String asset(WebViewActivity page, String name) throws Exception {
        try (InputStream in = page.getAssets().open(name); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
