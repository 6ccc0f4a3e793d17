package com.velsalin.rolo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityPremium;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.ContactListFragment;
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
import org.robolectric.android.controller.ActivityController;

/**
 * The premium screen as the app opens it (Utilities.openPremium): the server's product and its price
 * in the product's currency, a purchase Google Play leaves unpaid, the promo / referral codes typed in,
 * and a paid purchase, after which the lists show no more ads.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SettingsRows.signedInServer();
        server.registerUser("u2", "i2", "+919800000002");
        server.addProduct(new JSONObject().put("productId", "rolo_premium_1y").put("producttype", "default")
                .put("price", "499").put("price_currency_code", "INR").put("inapp", true));
        server.addProduct(new JSONObject().put("productId", "rolo_premium_1y_promo").put("producttype", "promo")
                .put("price", "149").put("price_currency_code", "INR").put("inapp", true));
        server.addPromo("HALFOFF", "rolo_premium_1y_promo", System.currentTimeMillis() + 86400000L);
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
        assertEquals("\u20b9 499", ((TextView) premium.findViewById(R.id.offer_price)).getText().toString());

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

    @Test
    public void aPromoCodeShowsItsProductsPriceInItsCurrency() throws Exception {
        ActivityPremium premium = openPremium();
        premium.findViewById(R.id.promo_code_button).performClick();
        apply(premium, "HALFOFF");

        assertEquals(View.VISIBLE, premium.findViewById(R.id.success_promo_code_container).getVisibility());
        assertEquals("\u20b9 149", ((TextView) premium.findViewById(R.id.offer_price)).getText().toString());
    }

    @Test
    public void aPaidPurchaseTakesTheAdOffTheContactsList() throws Exception {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        ActivityController<HomeActivityNew> controller = Robolectric.buildActivity(HomeActivityNew.class).setup();
        HomeActivityNew home = controller.get();
        home.selectTab(HomeActivityNew.TAB_CONTACTS);
        ContactListFragment contacts = null;
        for (int i = 0; i < 100 && (contacts == null || contacts.adapter.items == null); i++) {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContactListFragment) contacts = (ContactListFragment) f;
            }
            HomeFeedJobTest.settle();
        }
        assertTrue("a free user's house ad", hasAd(contacts.adapter.items));

        // bought on the premium screen: Google Play takes the payment, the server confirms it
        Utilities.openPremium(home);
        ActivityPremium premium = Robolectric.buildActivity(ActivityPremium.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        HomeFeedJobTest.settle();
        BillingClient.setPurchaseForTest(new Purchase(new JSONObject().put("orderId", "GPA.1234-5678")
                .put("productId", "rolo_premium_1y").put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", "token-1").toString(), "signature"));
        premium.findViewById(R.id.proceed_button).performClick();
        for (int i = 0; i < 100 && !PremiumStatus.getInstance().isPremium(); i++) {
            HomeFeedJobTest.settle();
        }
        assertTrue(PremiumStatus.getInstance().isPremium());

        controller.pause().resume();
        HomeFeedJobTest.settle();
        assertFalse(hasAd(contacts.adapter.items));
    }

    private static boolean hasAd(java.util.List<Object> rows) {
        for (Object row : rows) {
            if (row instanceof AdHolder) {
                return true;
            }
        }
        return false;
    }

    private static String apply(ActivityPremium premium, String code) throws InterruptedException {
        ((EditText) premium.findViewById(R.id.promo_code_input)).setText(code);
        premium.findViewById(R.id.apply_button).performClick();
        HomeFeedJobTest.settle();
        return ((TextView) premium.findViewById(R.id.invalidPromoCodeLbl)).getText().toString();
    }
}
