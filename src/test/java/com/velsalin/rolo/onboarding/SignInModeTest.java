package com.velsalin.rolo.onboarding;

import static com.velsalin.rolo.backup.SettingsRows.clickRow;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.ui.activities.ActivityRestore;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Signing in with the mailed code tells a returning user (who may restore their backup) from a new
 * one: the settings' restore row then explains there is nothing to restore for a new user, asks a
 * returning free user to upgrade, and opens the restore for one with free premium from a referral.
 * A wrong code changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInModeTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.start();
        server.addAccount("ana.silva@example.com", "u-7");
        AppPreferences.putString("KEY_SERVER_URL", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aReturningUserMayRestoreOnlyWithPremium() throws Exception {
        assertEquals(201, signIn("ana.silva@example.com", false));
        assertEquals(1, AppPreferences.getInt("ONBOARDING_MODE"));

        assertNull(clickRow(settingsFromHome(), R.string.settings_restore));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.info_msg_try_need_to_upgrade)));

        ReferralManager.getInstance().addFreeDays(30);
        assertEquals(ActivityRestore.class.getName(),
                clickRow(settingsFromHome(), R.string.settings_restore).getComponent().getClassName());
    }

    @Test
    public void aNewUserHasNothingToRestoreAndAWrongCodeChangesNothing() throws Exception {
        assertEquals(405, signIn("ben.okafor@example.com", true));
        assertEquals(-1, AppPreferences.getInt("ONBOARDING_MODE", -1));
        assertEquals(200, signIn("ben.okafor@example.com", false));
        assertEquals(0, AppPreferences.getInt("ONBOARDING_MODE"));
        assertEquals(256, AppPreferences.getInt("ONBOARDING_STATE"));

        ReferralManager.getInstance().addFreeDays(30);
        assertNull(clickRow(settingsFromHome(), R.string.settings_restore));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.info_msg_new_user_try_to_restore_click)));
    }

    /** Has the code mailed to the email (166), then signs in with it (153) as the onboarding screens do. */
    private int signIn(String email, boolean wrongCode) throws Exception {
        AppPreferences.putString("userEmail", email);
        assertEquals(200, run(email, 166));
        String code = server.getMailedCode(email);
        return run(wrongCode ? (code.equals("000000") ? "111111" : "000000") : code, 153);
    }

    private static int run(String arg, int op) throws Exception {
        return (Integer) new BackgroundTask(ApplicationNekt.getAppContext(), null, arg, op)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
