package com.velsalin.rolo.billing;

import android.util.Log;

import com.velsalin.rolo.billing.model.ProductDetails;
import com.velsalin.rolo.billing.model.ProductList;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Keeps the products the server offers, the product and promo code the user picked, the purchase
 * in progress, and the premium flags the server's answers set.
 */
public class PaymentManager {

    private static PaymentManager instance;
    private ProductList productList;

    public static synchronized PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    public void setProductList(ProductList list) {
        productList = list;
        refreshPrices();
    }

    public ProductDetails getSelectedProduct() {
        return productList == null ? null : productList.getDefaultProduct();
    }

    /** Selects the product a promo code checked on the server is for. */
    public void setPromoProduct(String productId) {
        if (productList != null && !productList.selectProductById(productId)) {
            Utilities.log(Log.WARN, "PAY: promo product not in the product list: " + productId);
        }
    }

    /** True when the promo code belongs to a product of the loaded list (which it then selects). */
    public boolean isPromoValid(String promoCode) {
        return productList != null && productList.selectProductByPromo(promoCode);
    }

    public void saveCurrentPromo(String promoCode, String productId) {
        AppPreferences.putString("KEY_CURRENT_PROMO", promoCode);
        AppPreferences.putString("KEY_CURRENT_PROMO_PRODUCT", productId);
    }

    /** Keeps the product of the saved promo selected, so its prices are the ones shown. */
    public void refreshPrices() {
        String promoProduct = AppPreferences.getString("KEY_CURRENT_PROMO_PRODUCT");
        if (productList != null && !Utilities.isEmpty(promoProduct)) {
            productList.selectProductById(promoProduct);
        }
    }

    /** The promo code of the product bought, sent with the purchase as its developer payload. */
    public String getDeveloperPayload(String productId) {
        if (productId != null && productId.equals(AppPreferences.getString("KEY_CURRENT_PROMO_PRODUCT"))) {
            return AppPreferences.getString("KEY_CURRENT_PROMO");
        }
        return null;
    }

    /** Notes the purchase under way until the server has it. */
    public void recordPurchase(String productId, String currency, String price) {
        AppPreferences.putBoolean("KEY_PAYMENT_PENDING_UPDATE", true);
        AppPreferences.putString("KEY_CURRENT_PURCHASE_STATUS", productId + "|" + currency + "|" + price);
    }

    public void setAcknowledged(String purchaseJson, boolean acknowledged) {
        try {
            String orderId = new JSONObject(purchaseJson).optString("orderId");
            AppPreferences.putBoolean("KEY_PURCHASE_ACK_" + orderId, acknowledged);
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "PAY: unreadable purchase: " + e.getLocalizedMessage());
        }
    }

    /** Keeps a promo code the server accepted with a purchase. */
    public void recordPromo(String promoCode) {
        if (Utilities.isEmpty(promoCode)) {
            return;
        }
        Set<String> used = AppPreferences.getStringSet("KEY_USED_PROMOS");
        used.add(promoCode);
        AppPreferences.putStringSet("KEY_USED_PROMOS", used);
    }

    public void clearPaymentInfo() {
        AppPreferences.remove("KEY_CURRENT_PROMO");
        AppPreferences.remove("KEY_CURRENT_PROMO_PRODUCT");
    }

    /** Drops the premium the rejected purchase gave. */
    public void clearPaymentFlags() {
        AppPreferences.remove("KEY_PREMIUM_PAID");
        AppPreferences.remove("KEY_PREMIUM_FREE");
    }

    /** Asks the server whether it holds a purchase of this user; that decides premium. */
    public void refreshPaymentState() {
        boolean paid = BillingManager.getInstance().getPurchaseInfo() != null;
        AppPreferences.putBoolean("KEY_PREMIUM_PAID", paid);
        Utilities.log(Log.WARN, "PAY: premium from server: " + paid);
    }
}
