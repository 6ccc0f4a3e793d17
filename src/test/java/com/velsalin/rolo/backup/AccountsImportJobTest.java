package com.velsalin.rolo.backup;

import static com.velsalin.rolo.backup.SettingsRows.row;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calendar.GmailService;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.ui.activities.ActivityAccountsAuth;
import com.velsalin.rolo.ui.activities.ActivityOAuthHeroku;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.server.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Home menu > Settings > Authorize accounts: signing in to Twitter, Google, Facebook or Yahoo, whose
 * services can't be reached here, ends in the app's own failure handling and imports nothing. A
 * contact of Google's contacts feed is read with the e-mail addresses the feed gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsImportJobTest {

    @Test
    public void unreachableSignInsFailCleanly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivitySettings settings = settingsFromHome();
        row(settings, R.string.settings_authorize_accounts).performClick();
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityAccountsAuth.class.getName(), started.getComponent().getClassName());
        ActivityAccountsAuth screen = Robolectric.buildActivity(ActivityAccountsAuth.class, started).setup().get();
        TextView status = (TextView) screen.findViewById(R.id.accounts_status_text);

        screen.findViewById(R.id.accounts_twitter_button).performClick();
        assertEquals(screen.getString(R.string.accounts_twitter_unavailable), status.getText().toString());

        screen.findViewById(R.id.accounts_google_button).performClick();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "asha.rao@gmail.com"));
        String failed = screen.getString(R.string.accounts_connect_failed, screen.getString(R.string.accounts_google));
        waitFor(() -> failed.equals(status.getText().toString()));

        assertEquals(failed, status.getText().toString());
        assertEquals(false, RoloWorkScheduler.isWorkActive("RWORK_TAG_CTC_IMPORT"));
    }

    @Test
    public void facebookAndYahooSignInsReachTheirFailure() throws Exception {
        LocalServer server = SettingsRows.signedInServer();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);   // granted at install on a phone
        row(settingsFromHome(), R.string.settings_authorize_accounts).performClick();
        ActivityAccountsAuth screen = Robolectric.buildActivity(ActivityAccountsAuth.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        TextView status = (TextView) screen.findViewById(R.id.accounts_status_text);
        ShadowActivity shadow = Shadows.shadowOf(screen);

        // Facebook's sign-in page can't be reached: its web view reports the error
        screen.findViewById(R.id.accounts_facebook_button).performClick();
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        ActivityController<FacebookActivity> started = Robolectric.buildActivity(FacebookActivity.class, login.intent);
        Shadows.shadowOf(started.get()).setCallingActivity(screen.getComponentName());   // started for a result
        FacebookActivity facebook = started.setup().get();
        ShadowLooper.idleMainLooper();
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Shadows.shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", Shadows.shadowOf(page).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        shadow.receiveResult(login.intent, Shadows.shadowOf(facebook).getResultCode(), Shadows.shadowOf(facebook).getResultIntent());
        String failed = screen.getString(R.string.accounts_connect_failed, screen.getString(R.string.accounts_facebook));
        waitFor(() -> failed.equals(status.getText().toString()));
        assertEquals(failed, status.getText().toString());

        // Yahoo refuses: the sign-in page (loaded as the web view does, redirect followed) comes back
        // with access_denied and closes
        screen.findViewById(R.id.accounts_yahoo_button).performClick();
        ShadowActivity.IntentForResult yahoo = shadow.getNextStartedActivityForResult();
        ActivityOAuthHeroku oauth = Robolectric.buildActivity(ActivityOAuthHeroku.class, yahoo.intent).setup().get();
        WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
        HttpURLConnection load = (HttpURLConnection) new URL(Shadows.shadowOf(web).getLastLoadedUrl()).openConnection();
        assertEquals(200, load.getResponseCode());
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, load.getURL().toString());
        assertTrue(oauth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(oauth).getResultCode());
        shadow.receiveResult(yahoo.intent, Activity.RESULT_CANCELED, Shadows.shadowOf(oauth).getResultIntent());
        assertEquals(false, RoloWorkScheduler.isWorkActive("RWORK_TAG_CTC_IMPORT"));
        server.stop();
    }

    @Test
    public void googleFeedContactKeepsItsEmails() throws Exception {
        JSONObject feed = new JSONObject("{\"feed\":{\"id\":{\"$t\":\"asha.rao@gmail.com\"},\"entry\":[{"
                + "\"id\":{\"$t\":\"http://www.google.com/m8/feeds/contacts/asha.rao%40gmail.com/base/5a1b\"},"
                + "\"title\":{\"$t\":\"Ben Okafor\"},\"gd$email\":[{\"address\":\"ben@example.com\",\"primary\":\"true\"}]}]}}");
        Publication contact = GmailService.getInstance().convertContacts(feed, null).get(0);
        assertEquals("5a1b", contact.getTitle());
        assertEquals(1, contact.getCategories().size());
        assertEquals("ben@example.com", contact.getCategories().get(0).getTitle());
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
