package com.velsalin.rolo.backup;

import static com.velsalin.rolo.backup.SettingsRows.row;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.activities.ActivityAccountsAuth;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Home menu > Settings > Authorize accounts: signing in to Twitter or Google, whose services can't be reached
 * here, tells the user and imports nothing.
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
}
