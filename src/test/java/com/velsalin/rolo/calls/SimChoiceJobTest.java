package com.velsalin.rolo.calls;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivitySIMSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * SIM choice: the SIM settings screen shows "ask every time" for calls until a SIM is chosen in its
 * dialog; the choice is kept and shown on the row.
 */
@RunWith(RobolectricTestRunner.class)
public class SimChoiceJobTest {

    @Test
    public void choosingTheSimForCallsIsKeptAndShown() {
        ActivitySIMSettings screen = Robolectric.buildActivity(ActivitySIMSettings.class).setup().get();
        TextView callsRow = screen.findViewById(R.id.sim_settings_calls_sub_text);
        assertEquals(screen.getString(R.string.sim_card_settings_option_ask_me), callsRow.getText().toString());

        screen.findViewById(R.id.sim_settings_call_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.sim_config_radio_sim2)).setChecked(true);

        assertEquals(1, AppPreferences.getInt("selected_sim_for_call", 3));
        assertEquals(screen.getString(R.string.sim_card_settings_option_sim2_with_operator, ""), callsRow.getText().toString());
    }
}
