package com.velsalin.rolo.messages;

import static com.velsalin.rolo.backup.SettingsRows.clickRow;
import static com.velsalin.rolo.backup.SettingsRows.open;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static com.velsalin.rolo.backup.SettingsRows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.RadioButton;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityMessageSettings;
import com.velsalin.rolo.ui.support.SmsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Message settings from the home menu's settings list, under their own title: delivery reports
 * turned off, a signature (an empty one is not taken) that is then added under every text sent,
 * and Rolo messaging's delivery option (of a verified user) switched to economy.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSettingsJobTest {

    @Test
    public void deliveryReportsSignatureAndRoloMessaging() {
        AppPreferences.putBoolean("OnBoardingPhoneVerificationStatus", true);
        AppPreferences.putBoolean("is_ip_msg_enabled", true);
        ActivityMessageSettings messages = open(ActivityMessageSettings.class,
                clickRow(settingsFromHome(), R.string.activity_message_settings));
        assertEquals(messages.getString(R.string.activity_message_settings),
                ((Toolbar) messages.findViewById(R.id.toolbar)).getTitle().toString());

        assertTrue(SmsController.getInstance().getDeliveryReceiptPref());
        shown(messages.findViewById(R.id.del_receipt_enable_container)).performClick();
        assertFalse(SmsController.getInstance().getDeliveryReceiptPref());

        shown(messages.findViewById(R.id.cfg_msg_signature_container)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shown(dialog.findViewById(R.id.ok_button)).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) shown(dialog.findViewById(R.id.name_edit_text))).setText("Asha, Rolo");
        shown(dialog.findViewById(R.id.ok_button)).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("See you\nAsha, Rolo", SmsController.getInstance().appendSignature("See you"));

        // Rolo messaging's two delivery options: choosing economy unchecks guaranteed delivery.
        RadioButton guaranteed = shown((RadioButton) messages.findViewById(R.id.guarantee_delivery_radio));
        assertTrue(guaranteed.isChecked());
        shown(messages.findViewById(R.id.economy_delivery_radio)).performClick();
        assertFalse(guaranteed.isChecked());
        assertEquals(20, AppPreferences.getInt("ip_msg_option", 10));
    }
}
