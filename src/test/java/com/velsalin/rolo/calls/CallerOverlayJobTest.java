package com.velsalin.rolo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.roloscope.RoloBubble;
import com.velsalin.rolo.roloscope.RoloscopeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * The caller overlay as Android drives it: PHONE_STATE broadcasts for two ringing calls (the very
 * first call is left alone, as the receiver does, and a short service number is ignored) put the
 * callers on the bubble, newest first; throwing the bubble away clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerOverlayJobTest {

    @Test
    public void ringingCallersBecomeBubbles() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.setSystemSetup(104);

        app.sendBroadcast(ringing("+1 415 555 0101"));          // first call ever: no overlay
        app.sendBroadcast(ringing("121"));                      // too short to be a caller
        app.sendBroadcast(ringing("+1 415 555 0102"));
        app.sendBroadcast(ringing("+1 212 555 0199"));
        ShadowLooper.idleMainLooper();

        RoloscopeManager roloscope = RoloscopeManager.getInstance();
        assertEquals(2, roloscope.getBubbleCount());
        RoloBubble first = roloscope.getFirstBubble();
        assertEquals("12125550199", first.getNormalizedNumber());
        assertEquals(11, first.getCallType());

        roloscope.setEvent(4);
        roloscope.dispatchAction();
        assertNull(roloscope.getFirstBubble());
        assertTrue(AppPreferences.getBoolean3("KEY_IS_FIRST_CALL_ROLOSCOPE_DONE"));
    }

    private static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }
}
