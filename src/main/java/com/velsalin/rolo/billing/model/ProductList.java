/*
 * Turns the text of a JSON array of products into ProductDetails objects and tracks one of them as
 * the selected default. The constructor builds lookup maps by productId and by non-empty promo
 * code, then lets a promo product replace any "default"-typed one. selectProductById and
 * selectProductByPromo later change the selection through setDefaultProduct. A malformed array or
 * element makes the constructor throw JSONException.
 */
package com.velsalin.rolo.billing.model;

import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductList {

    private ArrayList<ProductDetails> products;

    private ProductDetails defaultProduct;
    private HashMap<String, ProductDetails> promoCodeToProduct;
    private HashMap<String, ProductDetails> productIdToProduct;

    private String rawJson;

    public ProductList(String productList) throws JSONException {
        rawJson = productList;
        productIdToProduct = new HashMap<>();
        promoCodeToProduct = new HashMap<>();
        JSONArray productsJSONArray = new JSONArray(rawJson);
        int len =productsJSONArray.length();
        products = new ArrayList<>();
        for(int i = 0;i < len;++i) {
            // getJSONObject throws for a non-object element, aborting the whole list.
            JSONObject productJSON = productsJSONArray.getJSONObject(i);
            ProductDetails product = new ProductDetails(productJSON.toString());
            products.add(product);
            // With several "default" products, the last one in array order wins.
            if (product.getProductType() != null && product.getProductType().equalsIgnoreCase("default")){
                defaultProduct = product;
            }
            if (!Utilities.isEmpty2(product.getPromo())) {
                // Products sharing a promo code overwrite each other, leaving the later one.
                // Duplicate productIds below behave the same way, and a missing productId is
                // stored under the empty string.
                promoCodeToProduct.put(product.getPromo(), product);
            }
            productIdToProduct.put(product.getProductId(), product);
        }

        // Runs after the loop so that a promo product overrides the "default"-typed choice.
        selectPromoProduct();
    }

    private void selectPromoProduct(){
        ProductDetails productFromPromo = null;
        if (promoCodeToProduct != null && promoCodeToProduct.size() > 0) {
            // Takes the first entry in HashMap iteration order, which is not array order, so with
            // several promo products the one chosen is not fixed.
            Map.Entry<String, ProductDetails> entry = promoCodeToProduct.entrySet().iterator().next();
            String promo = entry.getKey();
            if (!Utilities.isEmpty2(promo)) {
                productFromPromo = entry.getValue();
            }
        }

        if (productFromPromo != null) {
            Utilities.log(5, "Product list has product which contains promo code " + productFromPromo.getPromo());
            setDefaultProduct(productFromPromo);
        }
    }

    public ProductDetails getDefaultProduct() {
        return defaultProduct;
    }

    public void setDefaultProduct(ProductDetails productDetails) {
        this.defaultProduct = productDetails;
    }

    /**
     * Returns false and keeps the current default when the id is unknown or null.
     */
    public boolean selectProductById(String productId) {
        if (productIdToProduct == null) {
            Utilities.log(5, "productIDToProductMapping is null");
            return false;
        }
        ProductDetails details = productIdToProduct.get(productId);
        if (details == null) {
            return false;
        }
        else {
            setDefaultProduct(details);
            return true;
        }
    }

    public boolean selectProductByPromo(String promo) {
        if (promoCodeToProduct == null) {
            return false;
        }
        Set<String> keys = promoCodeToProduct.keySet();
        if (keys == null || keys.size() == 0) {
            return false;
        }
        // Promo lookup is exact and case-sensitive; a miss leaves the default unchanged.
        if (keys.contains(promo)) {
            setDefaultProduct(promoCodeToProduct.get(promo));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "SkuDetails:" + rawJson;
    }
}
