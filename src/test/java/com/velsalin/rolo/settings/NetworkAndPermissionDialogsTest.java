package com.velsalin.rolo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.NetworkPreferenceDialog;
import com.velsalin.rolo.themes.dialogs.PermissionOnboardDialog;
import com.velsalin.rolo.themes.dialogs.listeners.TextListener;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Settings dialogs shown over the app's screens: backup network choice and the contacts permission prompt. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndPermissionDialogsTest {

    @Test
    public void networkChoiceIsSavedAndReported() {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Activity home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        final ArrayList<Integer> chosen = new ArrayList<>();
        NetworkPreferenceDialog dialog = new NetworkPreferenceDialog(home, new Listeners.ScrollListener() {
            @Override
            public void onScrollStart() {
                chosen.add(0);
            }

            @Override
            public void onScrolled(int setting) {
                chosen.add(setting);
            }
        });
        dialog.show();
        RadioButton wifiAndData = (RadioButton) dialog.findViewById(R.id.network_pref_radio_wifi_and_data);
        assertTrue(wifiAndData.isChecked());

        ((RadioButton) dialog.findViewById(R.id.network_pref_radio_wifi_only)).setChecked(true);
        assertEquals(2, AppPreferences.getWifiOrMobileDataSetting());
        assertEquals(2, (int) chosen.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionPromptAnswersAllowOrSettings() {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Activity home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        final ArrayList<String> answers = new ArrayList<>();
        TextListener listener = new TextListener() {
            @Override
            public void onText(String text) {
                answers.add(text);
            }
        };

        PermissionOnboardDialog first = new PermissionOnboardDialog(home, true, listener);
        first.show();
        assertEquals(View.GONE, first.findViewById(R.id.permission_dialog_steps_text).getVisibility());
        first.findViewById(R.id.permission_dialog_ok_button).performClick();

        PermissionOnboardDialog denied = new PermissionOnboardDialog(home, false, listener);
        denied.show();
        assertEquals(View.VISIBLE, denied.findViewById(R.id.permission_dialog_steps_text).getVisibility());
        ((RoloButton) denied.findViewById(R.id.permission_dialog_ok_button)).performClick();

        assertEquals(home.getString(R.string.allow), answers.get(0));
        assertEquals(home.getString(R.string.permission_popup_setting_button), answers.get(1));
        assertFalse(denied.isShowing());
    }
}
