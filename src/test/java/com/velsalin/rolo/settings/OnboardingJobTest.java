package com.velsalin.rolo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityOnboardingV2;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.FragmentRegisterNewV2;
import com.velsalin.rolo.ui.fragments.OnboardingSlideFragment;
import com.velsalin.rolo.ui.fragments.ValidateOtpFragment;
import com.velsalin.rolo.ui.fragments.WelcomeFragment;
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
 * Signing up, from the home screen's "install no longer valid" prompt: onboarding asks the server
 * which of the phone's Google accounts have a Rolo account; a new user goes straight home, a
 * returning one picks the email, gets a code by mail and signs in with it (a wrong code is refused).
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobTest {

    private static final String EMAIL = "ana.silva@example.com";
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.start();
        AppPreferences.putString("KEY_SERVER_URL", server.getUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(EMAIL, "com.google"));
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("ana.work@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void invalidInstallPromptLeadsANewUserThroughOnboardingToHome() throws Exception {
        AppPreferences.putBoolean("isInvalidInstallIdPopupDisplay", true);
        AppPreferences.putString("installid", "old-install");
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.msg_dialog_positive_button).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityOnboardingV2.class.getName(), opened.getComponent().getClassName());
        assertTrue(home.isFinishing());
        org.junit.Assert.assertNull(AppPreferences.getString("installid"));

        final ActivityOnboardingV2 onboarding = Robolectric.buildActivity(ActivityOnboardingV2.class, opened).setup().get();
        assertTrue(current(onboarding) instanceof WelcomeFragment);
        getStarted(onboarding);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return onboarding.isFinishing();
            }
        });
        assertEquals(256, AppPreferences.getInt("ONBOARDING_STATE"));
        assertEquals(HomeActivityNew.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningUserSignsInWithTheMailedCode() throws Exception {
        server.addAccount(EMAIL, "u-7");
        final ActivityOnboardingV2 onboarding = Robolectric.buildActivity(ActivityOnboardingV2.class).setup().get();
        getStarted(onboarding);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return current(onboarding) instanceof FragmentRegisterNewV2;
            }
        });
        assertEquals(20, AppPreferences.getInt("ONBOARDING_STATE"));
        for (Fragment fragment : onboarding.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof OnboardingSlideFragment);    // the slides left with the welcome step
        }

        View register = current(onboarding).getView();
        assertEquals(EMAIL, ((android.widget.Spinner) register.findViewById(R.id.email_spinner))
                .getSelectedItem().toString());
        SettingsRows.tap(register, onboarding.getString(R.string.onboard_send_code));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return current(onboarding) instanceof ValidateOtpFragment;
            }
        });
        String code = server.getMailedCode(EMAIL);
        assertNotNull(code);

        final View validate = current(onboarding).getView();
        EditText otp = (EditText) validate.findViewById(R.id.enterOTP);
        otp.setText(code.equals("000000") ? "111111" : "000000");
        SettingsRows.tap(validate, onboarding.getString(R.string.dialog_verification_Verify));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return find(onboarding.getWindow().getDecorView(), onboarding.getString(R.string.otp_not_match));
            }
        });
        assertFalse(onboarding.isFinishing());

        otp.setText(code);
        SettingsRows.tap(validate, onboarding.getString(R.string.dialog_verification_Verify));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return onboarding.isFinishing();
            }
        });
        assertEquals("u-7", AppPreferences.getString("userid"));
        assertEquals(256, AppPreferences.getInt("ONBOARDING_STATE"));
        assertEquals(HomeActivityNew.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the welcome step's "Get started" button as laid out on the screen. */
    private static void getStarted(ActivityOnboardingV2 onboarding) {
        SettingsRows.tap(current(onboarding).getView(), onboarding.getString(R.string.welcome_get_started));
    }

    private static Fragment current(ActivityOnboardingV2 onboarding) {
        return onboarding.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lets the server calls and the screen's animations run until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
