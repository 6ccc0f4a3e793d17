package com.velsalin.rolo.settings;

import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sinch.verification.SinchVerification;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Phone-number verification, opened from the lists as the adapters open it: an empty number is
 * refused on the spot, saying so; a number gets a code (the flash call can't be caught here, so the SMS follows
 * and its code is typed in); a wrong code is refused, the right one verifies the number, which
 * joins the user's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

    @Test
    public void theCodeSentToTheNumberVerifiesItAndAWrongOneIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        AppPreferences.putString("userid", "u1");
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        Utilities.showPhoneVerifyDialog(home, false, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // opened from the lists, the dialog's own "Verify" button submits the number
        dialog.findViewById(R.id.submit_button_otp).performClick();
        TextView error = dialog.findViewById(R.id.error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(home.getString(R.string.verify_phone_invalid_number), error.getText().toString());

        ((EditText) dialog.findViewById(R.id.register_number)).setText("4155550102");
        dialog.findViewById(R.id.submit_button_otp).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.otp_layout).getVisibility());
        String number = AppPreferences.getString("USER_PHONE_NUMBER");
        assertTrue(number, number.endsWith("4155550102"));
        String code = SinchVerification.getSentCode(number);

        ((EditText) dialog.findViewById(R.id.otp_number)).setText("0000".equals(code) ? "1111" : "0000");
        dialog.findViewById(R.id.submit_button_otp).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_message_otp).getVisibility());
        assertFalse(AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus"));

        ((EditText) dialog.findViewById(R.id.otp_number)).setText(code);
        dialog.findViewById(R.id.submit_button_otp).performClick();
        TextView success = dialog.findViewById(R.id.success_message);
        assertTrue(waitFor(() -> home.getString(R.string.phone_verify_success_message_register).equals(success.getText().toString())));
        assertTrue(AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus"));
        assertEquals(number, ProfileDbManager.getInstance().loadProfile().getEmails().get(0).getIdentifier());
    }
}
