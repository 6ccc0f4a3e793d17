package com.velsalin.rolo.messages;

import static com.velsalin.rolo.backup.SettingsRows.clickRow;
import static com.velsalin.rolo.backup.SettingsRows.open;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.activities.ActivityMessageSettings;
import com.velsalin.rolo.ui.support.SmsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Message settings from the home menu's settings list: delivery reports turned off, and a
 * signature (an empty one is not taken) that is then added under every text sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSettingsJobTest {

    @Test
    public void deliveryReportsAndSignature() {
        ActivityMessageSettings messages = open(ActivityMessageSettings.class,
                clickRow(settingsFromHome(), R.string.activity_message_settings));

        assertTrue(SmsController.getInstance().getDeliveryReceiptPref());
        messages.findViewById(R.id.del_receipt_enable_container).performClick();
        assertFalse(SmsController.getInstance().getDeliveryReceiptPref());

        messages.findViewById(R.id.cfg_msg_signature_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText("Asha, Rolo");
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("See you\nAsha, Rolo", SmsController.getInstance().appendSignature("See you"));
    }
}
