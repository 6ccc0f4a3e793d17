package com.velsalin.rolo.backup;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Test steps shared by the backup area's job tests: a row of the settings screen, waiting for background work. */
final class SettingsRows {

    private SettingsRows() {
    }

    /** The settings screen as the home screen's menu opens it. */
    static ActivitySettings settingsFromHome() {
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        if (!Shadows.shadowOf(home).clickMenuItem(R.id.action_settings)) {
            throw new AssertionError("no settings in the home menu");
        }
        Intent started;
        do {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !ActivitySettings.class.getName().equals(started.getComponent().getClassName()));
        if (started == null) {
            throw new AssertionError("the menu opened no settings screen");
        }
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, started).setup().get();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the screens opened by themselves (a permission request) is not what the test opens next
        }
        return settings;
    }

    /** The clickable row of the settings list showing the label. */
    static View row(ActivitySettings settings, int labelRes) {
        String label = settings.getString(labelRes);
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.settings_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.settings_row_text);
            if (text != null && label.equals(text.getText().toString())) {
                return row.findViewById(R.id.settings_row_container);
            }
        }
        throw new AssertionError("no settings row " + label);
    }

    /** Lets the app's background work and main-thread messages run until done (at most 60 s). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }
}
