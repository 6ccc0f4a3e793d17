package com.velsalin.rolo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.background.RelaunchIntentService;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.OnboardingSlideFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The relaunch service brings the home screen back; the welcome slides show the text of their page. */
@RunWith(RobolectricTestRunner.class)
public class RelaunchAndSlidesTest {

    @Test
    public void relaunchServiceOpensHomeInANewTask() {
        Robolectric.buildIntentService(RelaunchIntentService.class,
                new Intent(RuntimeEnvironment.getApplication(), RelaunchIntentService.class)).handleIntent();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivityNew.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void welcomeSlidesShowTheirPage() {
        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        AppCompatActivity host = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        OnboardingSlideFragment first = slide(host, 0);
        OnboardingSlideFragment second = slide(host, 1);

        assertEquals(host.getString(R.string.slide1_message), text(first, R.id.message));
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.message1).getVisibility());
        assertEquals(host.getString(R.string.slide3_message), text(second, R.id.message));
        assertEquals(View.GONE, second.getView().findViewById(R.id.message1).getVisibility());
    }

    private static OnboardingSlideFragment slide(AppCompatActivity host, int page) {
        OnboardingSlideFragment fragment = new OnboardingSlideFragment();
        Bundle args = new Bundle();
        args.putInt("ONBOARD_PAGE_INDEX", page);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static String text(OnboardingSlideFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
