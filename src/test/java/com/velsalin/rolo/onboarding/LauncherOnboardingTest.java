package com.velsalin.rolo.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityOnboardingV2;
import com.velsalin.rolo.ui.fragments.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start as Android does it: on a new install the manifest's launcher (the home screen) hands
 * over to onboarding, which shows its welcome step; once signed up (ONBOARDING_STATE 256) home stays.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherOnboardingTest {

    @Test
    public void aNewInstallLandsOnTheWelcomeStepAndASignedUpUserStaysHome() {
        ActivityController<? extends Activity> fresh = launch();
        assertTrue(fresh.get().isFinishing());
        Intent opened;
        do {
            opened = shadowOf(fresh.get()).getNextStartedActivity();
        } while (opened.getComponent() == null); // the permission request onStart sends is passed over
        assertEquals(ActivityOnboardingV2.class.getName(), opened.getComponent().getClassName());
        fresh.pause().stop().destroy();

        ActivityOnboardingV2 onboarding = Robolectric.buildActivity(ActivityOnboardingV2.class, opened).setup().get();
        assertFalse(onboarding.isFinishing());
        assertTrue(onboarding.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof WelcomeFragment);

        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Activity home = launch().get();
        assertFalse(home.isFinishing());
        assertNotNull(home.findViewById(R.id.home_tabs));
    }

    /** Launches the manifest's MAIN/LAUNCHER activity. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name),
                    main.setClassName(app, name)).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
