package com.velsalin.rolo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalin.rolo.R;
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
 * refused on the spot, saying so; a number is sent to the verification service, which can't be
 * reached from here, so the dialog says verification failed for that number and keeps it for
 * another try.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

    @Test
    public void emptyNumberIsRefusedAndAnUnreachableServiceFailsTheNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        AppPreferences.putInt("ONBOARDING_STATE", 256);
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
        dialog.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
        String number = AppPreferences.getString("USER_SEC_PHONE_NUMBER") != null
                ? AppPreferences.getString("USER_SEC_PHONE_NUMBER") : AppPreferences.getString("USER_PHONE_NUMBER");
        assertTrue(number.endsWith("4155550102"));
        String failed = ((TextView) dialog.findViewById(R.id.phone_failed_message)).getText().toString();
        assertTrue(failed, failed.startsWith(home.getString(R.string.verify_phone_failed_body)));
        assertTrue(failed, failed.contains(number));
        assertTrue(dialog.isShowing());
    }
}
