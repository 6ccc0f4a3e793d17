package com.velsalin.rolo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.roloscope.RoloscopeManager;
import com.velsalin.rolo.ui.activities.ActivityRoloscopeSettings;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * Caller ID settings (home menu -> Settings -> Caller ID): turned off there, ringing calls put no
 * caller on the overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdSettingsTest {

    @Test
    public void callerIdTurnedOffShowsNoBubbles() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone permissions the caller ID asks for (PermissionManager, request 132).
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.setSystemSetup(104);

        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        View root = settings.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        View row = SettingsRows.find(root, settings.getString(R.string.settings_roloscope));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityRoloscopeSettings.class.getName(), open.getComponent().getClassName());
        ActivityRoloscopeSettings callerId = Robolectric.buildActivity(ActivityRoloscopeSettings.class, open).setup().get();

        callerId.findViewById(R.id.display_roloscopeContainer).performClick();
        assertFalse(AppPreferences.isCallerIdEnabled());

        app.sendBroadcast(ringing("+1 415 555 0102"));
        app.sendBroadcast(ringing("+1 212 555 0199"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, RoloscopeManager.getInstance().getBubbleCount());
    }

    private static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }
}
