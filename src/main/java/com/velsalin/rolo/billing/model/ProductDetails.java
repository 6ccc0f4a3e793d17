/*
 * Parses one product object from the purchase server's product list into typed fields, all in the
 * constructor; there are no setters afterwards. ProductList builds one instance per array element
 * and indexes it by productId and promo. Optional country_pricing data becomes a list of
 * CountryPrice entries, which findCountryPrice searches by ISD code.
 */
package com.velsalin.rolo.billing.model;

import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {

    private String skuType;
    private String productId;
    private String type;
    private String price;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String title;
    private String description;
    private String rawJson;
    private String promo;
    private String discount;
    private boolean inApp;
    private boolean bypass;
    private String productType;
    private ArrayList<CountryPrice> countryPrices;
    private String promoImageUrl;
    private int trialPeriod = 0;


    public ProductDetails(){}

    public ProductDetails(String productDetails) throws JSONException {
        // ProductList uses this form, so every listed product gets sku type "subs" even when its
        // inapp flag is true.
        this("subs", productDetails);
    }

    public ProductDetails(String sku, String productDetails) throws JSONException {

        skuType = sku;
        rawJson = productDetails;

        // Invalid JSON throws JSONException out of the constructor; absent keys do not, since the
        // opt getters fall back to "", 0 or false.
        JSONObject productDetail = new JSONObject(rawJson);

        productId = productDetail.optString("productId");
        productType = productDetail.optString("producttype");
        type = productDetail.optString("type");
        price = productDetail.optString("price");
        // Only promo uses optStringOrNull, so an absent or JSON-null promo is null rather than the
        // empty string the other text fields get.
        promo = optStringOrNull(productDetail, "promo");
        discount = productDetail.optString("discount");
        priceAmountMicros = productDetail.optLong("price_amount_micros");
        priceCurrencyCode = productDetail.optString("price_currency_code");
        title = productDetail.optString("title");
        description = productDetail.optString("description");
        trialPeriod = productDetail.optInt("trial");
        inApp = productDetail.optBoolean("inapp");
        try {
            bypass = false;
            // bypass is true only when producttype is exactly "bypass", case-sensitive, unlike
            // ProductList's case-insensitive "default" check.
            if (!Utilities.isEmpty2(productType) && productType.equals("bypass")) {
                bypass = true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        //Country Pricing
        JSONObject countryPricingJson = productDetail.optJSONObject("country_pricing");
        if (countryPricingJson != null) {
            promoImageUrl = countryPricingJson.optString("promo_image_url");
            ArrayList<CountryPrice> countryPrices = parseCountryPrices(countryPricingJson.optJSONArray("local_prices"));
            // An empty local_prices array leaves countryPrices null, so findCountryPrice treats it
            // the same as having no country pricing.
            if (countryPrices != null && countryPrices.size() > 0) {
                this.countryPrices = countryPrices;
            }
        }
    }

    public static String optStringOrNull(JSONObject jsonObject, String fieldName) {
        // isNull is true for both a missing key and a JSON null, and either gives null; any other
        // value goes through optString.
        return  jsonObject.isNull(fieldName) ? null : jsonObject.optString(fieldName, null);
    }

    private ArrayList<CountryPrice> parseCountryPrices(JSONArray countryPricingJArray) throws JSONException {
        // Returns null for a missing array. A non-object element makes getJSONObject throw, which
        // aborts the whole ProductDetails constructor.
        if (countryPricingJArray == null) {
            return null;
        }
        ArrayList<CountryPrice> countryPrices = new ArrayList<>();
        for (int j = 0; j < countryPricingJArray.length(); ++j) {
            countryPrices.add(new CountryPrice(countryPricingJArray.getJSONObject(j)));
        }
        return countryPrices;
    }

    // Returns the price for the given ISD code, falling back to the +91 entry
    public CountryPrice findCountryPrice(String isdCode) {
        if (countryPrices == null) {
            Utilities.log(5, "Country wise price is null for the product " + getProductId());
            return null;
        }
        CountryPrice inr = null;
        // Returns the first entry whose ISD equals isdCode ignoring case, otherwise the last "+91"
        // entry seen, or null. Example: with entries +91 and +1 and isdCode "+44", index 0 stores
        // the +91 entry, neither entry matches, so +91 is returned. A null isdCode never matches.
        for (int i = 0; i < countryPrices.size(); ++i) {
            if (countryPrices.get(i).getIsd().equalsIgnoreCase("+91")) {
                inr = countryPrices.get(i);
            }
            if (countryPrices.get(i).getIsd().equalsIgnoreCase(isdCode)) {
                return countryPrices.get(i);
            }
        }
        return inr;
    }
    public String getSkuType(){
        return skuType;
    }

    public String getPromo() {
        return promo;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    /** The ISO 4217 code of the price's currency (price_currency_code of the product info). */
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public boolean isInApp() {
        return inApp;
    }

    public boolean isBypass() {
        return bypass;
    }

    public String getProductType() {
        return productType;
    }

    public String getPromoImageUrl() {
        return promoImageUrl;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + rawJson;
    }
}
