/*
 * Holds one country's pricing entry from a product's country_pricing.local_prices array, read once
 * in the constructor from the object ProductDetails passes in. Every field comes from optString,
 * so a missing key gives an empty string rather than null. ProductDetails.findCountryPrice matches
 * getIsd against a caller's ISD code.
 */
package com.velsalin.rolo.billing.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryPrice {

    String rawJson;

    String isd;
    String currency;
    String country;
    String basePrice;
    String introductoryPrice;
    String promoImageUrl;

    public CountryPrice(JSONObject jsonObject) throws JSONException {
        this.rawJson = jsonObject.toString();
        this.isd = jsonObject.optString("isd");
        this.currency = jsonObject.optString("currency");
        this.country = jsonObject.optString("country");
        this.basePrice = jsonObject.optString("base_price");
        this.introductoryPrice = jsonObject.optString("introductory_price");
        this.promoImageUrl = jsonObject.optString("promo_image_url");

    }

    public String getBasePrice() {
        return basePrice;
    }

    public String getIntroductoryPrice() {
        return introductoryPrice;
    }


    public String getCurrency() {
        return currency;
    }

    public String getIsd() {
        return isd;
    }

    public String getPromoImageUrl() {
        return promoImageUrl;
    }
}
