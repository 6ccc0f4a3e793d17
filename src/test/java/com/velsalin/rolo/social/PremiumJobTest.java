package com.velsalin.rolo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityPremium;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The premium screen as the app opens it (Utilities.openPremium): the server's product and price,
 * a purchase Google Play leaves unpaid, and the promo / referral codes typed in.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SettingsRows.signedInServer();
        server.registerUser("u2", "i2", "+919800000002");
        server.addProduct(new JSONObject().put("productId", "rolo_premium_1y").put("producttype", "default")
                .put("price", "499").put("inapp", true));
        server.addReferralCode("ASHA30", "u2", 30);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityPremium openPremium() throws InterruptedException {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        Utilities.openPremium(home);
        Intent opened = shadowOf(home).getNextStartedActivity();
        ActivityPremium premium = Robolectric.buildActivity(ActivityPremium.class, opened).setup().get();
        HomeFeedJobTest.settle();
        return premium;
    }

    @Test
    public void aPurchaseLeftUnpaidKeepsTheFreeVersion() throws Exception {
        ActivityPremium premium = openPremium();
        assertTrue(((TextView) premium.findViewById(R.id.offer_price)).getText().toString().endsWith(" 499"));

        premium.findViewById(R.id.proceed_button).performClick();
        HomeFeedJobTest.settle();

        assertFalse(PremiumStatus.getInstance().isPremium());
        assertFalse(premium.isFinishing());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_content_layout).getVisibility());
        assertTrue(AppPreferences.getBoolean("is_payment_screen_loaded", false));
    }

    @Test
    public void shortUnknownAndReferralCodesEachGetTheirAnswer() throws Exception {
        ActivityPremium premium = openPremium();
        premium.findViewById(R.id.promo_code_button).performClick();
        TextView error = premium.findViewById(R.id.invalidPromoCodeLbl);

        assertEquals(premium.getString(R.string.invalid_promo_code_string), apply(premium, "A"));
        assertEquals(premium.getString(R.string.ref_code_invalid_msg), apply(premium, "NOPE99"));

        error.setText("");
        apply(premium, "ASHA30");
        assertEquals("", error.getText().toString());
        assertTrue(ReferralManager.getInstance().hasFreePremium());
        assertEquals(premium.getString(R.string.ref_code_applied_body, "30"),
                ((TextView) premium.findViewById(R.id.ref_code_applied_msg_view)).getText().toString());
    }

    private static String apply(ActivityPremium premium, String code) throws InterruptedException {
        ((EditText) premium.findViewById(R.id.promo_code_input)).setText(code);
        premium.findViewById(R.id.apply_button).performClick();
        HomeFeedJobTest.settle();
        return ((TextView) premium.findViewById(R.id.invalidPromoCodeLbl)).getText().toString();
    }
}
