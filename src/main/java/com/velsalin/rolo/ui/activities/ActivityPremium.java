/*
 * Drives the premium purchase screen. On create it either shows a paid-user layout or loads the
 * product list in the background, then shows prices and promo entry and wires the proceed and
 * not-now buttons. Background tasks started through responseListener report to onResult, which
 * routes by request mode: 259 carries the product list, 260 the promo check reply and 261 the
 * purchase upload verdict. Proceeding either submits a locally built purchase for bypass products
 * or connects the billing client, whose setup callback launches the store flow and whose purchase
 * callback uploads the result. The fields selectedProduct, pendingPromoCode, introPrice and
 * currencyCode are set by earlier steps and read by later ones.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.CallbackManager;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.billing.PaymentManager;
import com.velsalin.rolo.billing.model.CountryPrice;
import com.velsalin.rolo.billing.model.ProductDetails;
import com.velsalin.rolo.billing.model.ProductList;
import com.velsalin.rolo.billing.model.PurchaseInfo;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.ui.support.ReferralUtils;
import com.velsalin.rolo.ui.views.ButtonType1;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own billing listener for both callbacks: onCreate registers it for purchase
 * updates, and isInstallIdPopupShown passes it to startConnection for setup and disconnect events.
 */
public class ActivityPremium extends SyncResultActivity implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Built in onCreate with this activity as the purchase listener. It is connected only when a
     * non-bypass product is proceeded with, and it is ended in onDestroy if it is ready.
     */
    private BillingClient billingClient;

    //Product to be purchased
    private ProductDetails selectedProduct = null;
    /**
     * One callback shared by the mode 259, 260 and 261 tasks, forwarding every reply to onResult;
     * it is created in onCreate before loadProducts so the first task already has it.
     */
    private ValueCallback responseListener;
    /**
     * Code typed by the user that is waiting to be confirmed; it is cleared once saved in
     * applyPromoSuccess or when the server reply carries no product.
     */
    private String pendingPromoCode = null;
    /**
     * Price string recorded with the purchase when the billing flow launches: the country
     * introductory price if present, otherwise the country base price; it stays unchanged when no
     * country price matches.
     */
    private String introPrice ;
    /**
     * Currency recorded together with introPrice, taken from the matching country price or else
     * from the product itself.
     */
    private String currencyCode;
    /**
     * Reached from refreshPremiumState when verification has not failed; it replaces the progress
     * bar and main content with the success panel, whose OK button closes the screen with
     * RESULT_OK.
     */
    private void showPaymentSuccess() {
        TipManager.getInstance().onEvent(7);
        findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
        findViewById(R.id.premium_content_layout).setVisibility(View.GONE);
        findViewById(R.id.payment_success_message_root).setVisibility(View.VISIBLE);
        findViewById(R.id.payment_ok_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View srcView) {
                        finishWithResult(Activity.RESULT_OK);
                    }
                });
    }

    /**
     * Switches only the top area to its spinner; premium_content_layout is left alone, unlike
     * showProgressOnly, which hides the whole content.
     */
    private void showProgress() {
        findViewById(R.id.premium_top_progress_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.price_detail_layout).setVisibility(View.GONE);
        findViewById(R.id.premium_top_msg_layout).setVisibility(View.GONE);
    }

    private void showPriceDetails() {
        findViewById(R.id.premium_top_progress_layout).setVisibility(View.GONE);
        findViewById(R.id.premium_top_msg_layout).setVisibility(View.GONE);
        findViewById(R.id.price_detail_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Runs once the server accepts an upload (mode 261 true). A verification failure reported by
     * PremiumStatus brings the content back and opens the failure dialog instead of the success
     * panel.
     */
    private void refreshPremiumState() {
        final boolean fakePayment =
                PremiumStatus.getInstance().isPaymentVerificationFailed();
        if (fakePayment) {
            showPremiumContent();
            showPaymentFailedDialog();
        } else {
            showPaymentSuccess();
        }
    }


    /**
     * Hides everything except the full-screen progress bar before the upload; the string "0" goes
     * in as the second argument of pushPurchaseToServer.
     */
    private void submitPurchase(final PurchaseInfo purchaseJson) {
        showProgressOnly();
        pushPurchaseToServer(purchaseJson, "0");
    }

    /**
     * Bypass products never reach the store: a PurchaseInfo is filled in locally, recorded under
     * "BYPASS" and submitted straight to the server. Any other product goes to
     * isInstallIdPopupShown, which opens the billing connection.
     */
    private void processSelectedProduct(final ProductDetails currentProduct) {

        if(currentProduct.isBypass()){
            Utilities.log(Log.WARN,"ActivitySub : Bypass flag is set, free!!!");

            PurchaseInfo purchase = null;
            try {
                // Created with three nulls; every field the upload needs is filled through the
                // setters that follow.
                purchase = new PurchaseInfo(null,null,null);
                purchase.setProductId(currentProduct.getProductId());
                purchase.setPackageName(ApplicationNekt.getAppContext().getPackageName());
                purchase.setPurchaseState(0);
                // Marking it acknowledged makes pushPurchaseToServer send "bypass" as its fourth
                // post parameter.
                purchase.setAcknowledged(true);
                purchase.setPurchaseTime(System.currentTimeMillis());

                // The purchase JSON holds only the product id, e.g. {"productId":"p1"} for a
                // product with id p1.
                JSONObject obfOrder = new JSONObject();
                obfOrder.put("productId", currentProduct.getProductId());
                purchase.setPurchaseJson(obfOrder.toString());
                PaymentManager.getInstance().recordPurchase(currentProduct.getProductId(),"BYPASS","BYPASS");
                AppPreferences.putInt("current_subscription_value",20);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If the constructor throws, purchase stays null and is still submitted;
            // pushPurchaseToServer then leaves all four post parameters null.
            submitPurchase(purchase);
        }else {
            isInstallIdPopupShown();
        }
    }

    /**
     * Sets the result with an empty intent and closes. Success and the referral panel pass
     * RESULT_OK; not now and the failure dialog pass RESULT_CANCELED.
     */
    private void finishWithResult(int resultCode) {
        final Intent intent = new Intent();
        setResult(resultCode, intent);
        finish();
    }


    /**
     * Sends the referral code as request mode 361 with its own callback rather than
     * responseListener, so the reply is handled here and not in onResult. The value is read as an
     * Integer status: 200 shows the applied panel, and any other code is logged and shows the
     * invalid-code message.
     */
    private void applyRefCode(final String promoCode) {
        (new BackgroundTask(
                ApplicationNekt.getAppContext(),
                new ValueCallback() {
                    @Override
                    public void onResult(Object value, int requestMode) {
                        int errorCode = (Integer) value;
                        if (errorCode == HttpURLConnection.HTTP_OK) {
                            TipManager.getInstance().onEvent(3);

                            showRefCodeApplied();

                        } else {
                            ReferralUtils.logRefEvent("ActivityPremium.applyRefCode: error code: " + errorCode);
                            showPromoError(getString(R.string.ref_code_invalid_msg));
                        }
                    }
                },
                promoCode,
                361
        )).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

        /**
         * Returns only the currency symbol for a code; callers append a space and the price,
         * giving "<symbol> 4.99" for a price string "4.99".
         */
        private String formatPrice(String currencyCd){
            return  Utilities.getCurrencySymbol(currencyCd);
        }

    /**
     * Only tracks the visit; onCreate calls it once, whichever layout is shown.
     */
    private void onRefresh() {
        AnalyticsTracker.getInstance().trackEvent("payment_screen_visited");
    }

    private void applyPromoCode(String promoCode) {
        //Will first try to match the promo with the valid local list of
        //promos, if no valid promo found in the local, will try with server
        if (PaymentManager.getInstance().isPromoValid(promoCode)) {
            // The code is stored in both branches so that applyPromoSuccess, or the mode 260
            // handler in onResult, can read it afterwards.
            pendingPromoCode = promoCode;
            applyPromoSuccess();
        } else {
            pendingPromoCode = promoCode;
            checkPromoCodeOnServer(promoCode);
        }
    }

    /**
     * The lookup is null-checked. The text watcher set up in showPromoCodeInput hides this label
     * again on the next non-empty edit.
     */
    private void showPromoError(String error_message){
        TextView invalidPromoCodeLabel = (TextView) findViewById(R.id.invalidPromoCodeLbl);
        if (invalidPromoCodeLabel != null) {
            invalidPromoCodeLabel.setVisibility(View.VISIBLE);
            invalidPromoCodeLabel.setText(error_message);
        }
    }
    private void validatePromoCode(String promoCode) {

        // Rejects null, empty, or fewer than two characters after trimming: " a " trims to "a"
        // (length 1) and fails, "ab" passes. The untrimmed text is what gets passed on.
        if(Utilities.isEmpty(promoCode) || (promoCode.trim().length() < 2)){
            showPromoError(getString(R.string.invalid_promo_code_string));
        }else{
            applyPromoCode(promoCode);
        }

    }

    private void refreshPriceView() {
    }

    /**
     * Without network a dialog is shown and nothing is sent; otherwise the mode 260 reply comes
     * back through responseListener to onResult.
     */
    private void checkPromoCodeOnServer(String promoCode) {
        if (!Utilities.isNetworkAvailable()) {
            showNoInternetDialog();
            return;
        }
        (new BackgroundTask(
                        ApplicationNekt.getAppContext(),
                        responseListener,
                        promoCode,
                        260))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called when the product list arrives; setupPromoButton also runs populatePrices.
     */
    private void showPriceAndPromo() {
        showPriceDetails();
        setupPromoButton();
    }

    /**
     * Used when products cannot be loaded for lack of network; it shows the text and hides both
     * the spinner and the price area.
     */
    private void showMessage(String message) {
        findViewById(R.id.premium_top_msg_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.premium_top_progress_layout).setVisibility(View.GONE);
        findViewById(R.id.price_detail_layout).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.premium_top_msg_layout_text_view)).setText(message);
    }

    private void refreshAfterPayment() {
        refreshPremiumState();
    }

    /**
     * Chooses the promo banner: the product's own URL first; if that is empty, the country price
     * found from the stored phone number's prefix; with neither, the image stays hidden. A null
     * selectedProduct also hides it.
     */
    private void loadPromoImage () {
        ImageView promoImage = (ImageView) findViewById(R.id.promo_image);
        if (selectedProduct == null) {
            Utilities.log(Log.WARN, "Product not available");
            promoImage.setVisibility(View.GONE);
            return;
        }

        if (Utilities.isEmpty(selectedProduct.getPromoImageUrl())) {
            Utilities.log(Log.WARN, "Product does not have promo");
            promoImage.setVisibility(View.GONE);

            // Uses the same phone-prefix lookup as populatePrices, so the banner and the shown
            // price come from the same CountryPrice.
            String user_number = AppPreferences.getString("USER_PHONE_NUMBER");
            String ucc = Utilities.getCountryPrefix(user_number);
            CountryPrice country_prefix = selectedProduct.findCountryPrice(ucc);
            if (country_prefix != null && !Utilities.isEmpty(country_prefix.getPromoImageUrl())) {
                Utilities.log(Log.WARN, "Product has promo for " + ucc);
                promoImage.setVisibility(View.VISIBLE);
                //set promo image
                ImageUtils.loadImageUncached(country_prefix.getPromoImageUrl(),
                        ApplicationNekt.getAppContext(), promoImage, 570, 110);

            }
        } else {
            Utilities.log(Log.WARN, "Product has promo");
            promoImage.setVisibility(View.VISIBLE);
            //set promo image
            ImageUtils.loadImageUncached(selectedProduct.getPromoImageUrl(),
                    ApplicationNekt.getAppContext(), promoImage, 570, 110);

        }
    }

    /**
     * The spinner is shown first. Without network it is replaced by the connection error and no
     * fetch starts; with network, the mode 259 reply later calls showPriceAndPromo.
     */
    private void loadProducts() {
        showProgress();
        if (Utilities.isNetworkAvailable()) {
            fetchProducts();
        } else {
            showMessage(getString(R.string.connection_error));
        }
    }

    /**
     * Bound only on the purchase path in onCreate; the paid-user layout gets no handlers.
     */
    private void bindButtons() {
        findViewById(R.id.proceed_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.getInstance().trackEvent("upgrade_to_premium_pay");
                        onProceedClicked();
                    }
                }
        );
        findViewById(R.id.not_now_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.getInstance().trackEvent("payment_not_now_clicked");
                        finishWithResult(Activity.RESULT_CANCELED);
                    }
                }
        );
    }

    /**
     * Fills the price labels from selectedProduct and sets the introPrice and currencyCode that
     * onBillingSetupFinished records. There are three cases: a country price with an introductory
     * price shows the struck-through base next to the offer; a country price without one shows
     * only the base; no country price shows the product's own price and currency and leaves
     * introPrice unchanged.
     */
    private void populatePrices() {

        TextView offerPriceText = (TextView) findViewById(R.id.offer_price);
        TextView originalPriceText = (TextView) findViewById(R.id.original_price);
        TextView splPurchaseTextView = (TextView) findViewById(R.id.spl_purchase_text_view);

        String user_number = AppPreferences.getString("USER_PHONE_NUMBER");
        // The country prefix is derived from the phone number saved in preferences and picks the
        // CountryPrice below.
        String ucc = Utilities.getCountryPrefix(user_number);

        if(selectedProduct!=null){
            // The caption differs for one-time (in-app) products and subscriptions; the same flag
            // later picks INAPP or SUBS when launching the flow.
            if(selectedProduct.isInApp()){
                //In app means a one time purchase
                splPurchaseTextView.setText(getString(R.string.subscription_one_time_purchase));
            }else{
                splPurchaseTextView.setText(getString(R.string.subscription_dialog_title));
            }
            PaymentManager.getInstance().refreshPrices();

            CountryPrice country_price = selectedProduct.findCountryPrice(ucc);
            if(country_price!=null){
                if(!Utilities.isEmpty(country_price.getIntroductoryPrice())){
                    String curencySymbol = formatPrice(country_price.getCurrency());
                    originalPriceText.setVisibility(View.VISIBLE);
                    originalPriceText.setText(curencySymbol + " " + country_price.getBasePrice());
                    offerPriceText.setText(curencySymbol + " " + country_price.getIntroductoryPrice());
                    introPrice = country_price.getIntroductoryPrice();
                    //Strike off the original price.
                    originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // The product's own promo is saved only in the introductory-price case.
                    if(selectedProduct.getPromo()!=null){
                        PaymentManager.getInstance().saveCurrentPromo(selectedProduct.getPromo(),selectedProduct.getProductId());
                        Utilities.log(Log.WARN,"Current promo code :" + selectedProduct.getPromo());
                    }
                }else{
                    Utilities.log(Log.WARN,"There's no introductory price for this product... " + selectedProduct.getProductId());
                    String curencySymbol = formatPrice(country_price.getCurrency());
                    originalPriceText.setVisibility(View.INVISIBLE);
                    offerPriceText.setText(curencySymbol + " " + country_price.getBasePrice());
                    introPrice = country_price.getBasePrice();

                }
                // Set for both country-price branches; the product currency is used only in the
                // fallback below.
                currencyCode = country_price.getCurrency();
            }else {
                // no country specific price, use the product price
                currencyCode = selectedProduct.getPriceCurrencyCode();
                String curencySymbol = formatPrice(currencyCode);
                originalPriceText.setVisibility(View.INVISIBLE);
                Utilities.log(Log.WARN,"There's no country wise price in this product... " + selectedProduct.getProductId());
                offerPriceText.setText(curencySymbol + " " + selectedProduct.getPrice());
            }

        }else {
            Utilities.log(Log.WARN,"There's no Selected product .in list... ");
        }
        // refreshPriceView has an empty body.
        refreshPriceView();
    }

    /**
     * Prices are filled here as well as in applyPromoSuccess, so they appear as soon as the
     * product list arrives; the click only reveals the code input.
     */
    private void setupPromoButton() {
        View root = findViewById(R.id.promo_code_button);
        populatePrices();

        root.setOnClickListener(new View.OnClickListener() {
            //Show code input box
            @Override
            public void onClick(View v) {
                showPromoCodeInput();
            }
        });
    }

    /**
     * Swaps the promo button for the input container, labels the Apply button and wires validation
     * to it.
     */
    private void showPromoCodeInput(){
        findViewById(R.id.promo_code_button).setVisibility(View.GONE);

        RelativeLayout reltFlow = ((RelativeLayout)findViewById(R.id.enter_promo_code_container));

        reltFlow.setVisibility(View.VISIBLE);

        ButtonType1 applyButton = (ButtonType1) findViewById(R.id.apply_button);
        applyButton.textView.setText(getString(R.string.subscription_promo_code_apply_button));
        EditText promoCodeText = (EditText) findViewById(R.id.promo_code_input);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when Apply is tapped, not when the listener is set.
                String promoCodeStr = promoCodeText.getText().toString();
                validatePromoCode(promoCodeStr);

            }
        });

        final TextView invalidPromoCodeLabel = (TextView) findViewById(R.id.invalidPromoCodeLbl);
        promoCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the error only on non-empty text while it is visible, so clearing the
                // field keeps an existing error shown.
                if (s != null && s.length() > 0 && invalidPromoCodeLabel != null
                        && invalidPromoCodeLabel.getVisibility() == View.VISIBLE) {
                    invalidPromoCodeLabel.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Hides the soft keyboard only when the promo field holds focus, using that field's window
     * token.
     */
    private void hideKeyboard() {
        final EditText promoCodeText = (EditText) findViewById(R.id.promo_code_input);
        if (promoCodeText != null && promoCodeText.hasFocus()) {
            InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(promoCodeText.getWindowToken(), 0);
        }
    }

    /**
     * Runs after a promo is accepted locally or by the server.
     */
    private void applyPromoSuccess() {
        //Hide the input text, keyboard
        hideKeyboard();

        ((RelativeLayout)findViewById(R.id.enter_promo_code_container)).setVisibility(View.GONE);

        // Re-read because a server-approved promo may have switched the selected product through
        // setPromoProduct; the pending code is then saved against that product's id and cleared.
        selectedProduct = PaymentManager.getInstance().getSelectedProduct();
        if (selectedProduct != null && pendingPromoCode != null) {
            //Save the promo code
            PaymentManager.getInstance().saveCurrentPromo(pendingPromoCode, selectedProduct.getProductId());
            pendingPromoCode = null;
        }
        populatePrices();
        ((RelativeLayout)findViewById(R.id.success_promo_code_container)).setVisibility(View.VISIBLE);

    }

    /**
     * A stored verification-failed flag blocks buying and shows the failure dialog instead. With
     * no product loaded, the tap is only logged.
     */
    private void onProceedClicked() {
        Utilities.log(Log.WARN, "PAY: Proceed button tapped..");
        if (selectedProduct != null) {
            final boolean isVerificationFailed = AppPreferences.getBoolean(
                    "KEY_PAYMENT_VERFICATION_FAILED", false
            );
            if (isVerificationFailed) {
                showPaymentFailedDialog();
            } else {
                processSelectedProduct(selectedProduct);
            }
        } else {
            Utilities.log(Log.WARN, "PAY: Product not loaded.");
        }

    }

    /**
     * No argument is needed to fetch the list; the reply arrives in onResult as mode 259.
     */
    private void fetchProducts() {
        (new BackgroundTask(
                ApplicationNekt.getAppContext(),
                responseListener,
                null,
                259
        )).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Informational dialog with no callback; the screen stays as it was.
     */
    private void showNoInternetDialog() {
        final MessageDialog dialog = new MessageDialog(
                this,
                52,
                getString(R.string.NoInternetHeader),
                getString(R.string.connection_error),
                null
        );
        dialog.show();
    }

    /**
     * The header and message switch to the promo variant when the promo verification flag is set.
     */
    private void showPaymentFailedDialog() {
        String header=getString(R.string.fake_payment_dialog_title) ;
        String msg=getString(R.string.fake_payment_failed_msg);
        // Different message when the verification failed for a promo
        final boolean isVerificationFailed = AppPreferences.getBoolean(
                "KEY_PAYMENT_VERFICATION_PROMO_FAILED", false
        );
        if(isVerificationFailed){
            header=getString(R.string.fake_payment_promo_dialog_title) ;
            msg=getString(R.string.fake_payment_promo_failed_msg);

        }
        final MessageDialog dialog = new MessageDialog(
                this,
                50,
                header,
                msg,
                new DialogCallback() {
                    // Accepting leaves the user on this screen.
                    @Override public void onAccept() {
                        //Do nothing therefore stay on the screen
                    }
                    // The dialog's cancel choice stores that the popup was shown, then closes with
                    // RESULT_CANCELED.
                    @Override
                    public void onCancel() {
                        AppPreferences.putBoolean(
                                "KEY_PAYMENT_FAILED_POPUP_ALREADY_SHOWN",
                                true
                        );
                        finishWithResult(Activity.RESULT_CANCELED);
                    }
                }
        );
        // Outside touches cannot dismiss it. Back cancels through the listener below, which closes
        // the screen but does not set the popup-shown flag.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finishWithResult(Activity.RESULT_CANCELED);
                    }
                }
        );
        dialog.show();
    }


    /**
     * Full-screen progress while a purchase uploads; showPremiumContent is the inverse.
     */
    private void showProgressOnly() {
        findViewById(R.id.progress_bar_container).setVisibility(View.VISIBLE);
        findViewById(R.id.payment_success_message_root).setVisibility(View.GONE);
        findViewById(R.id.premium_content_layout).setVisibility(View.GONE);
    }

    private void showPremiumContent() {
        findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
        findViewById(R.id.payment_success_message_root).setVisibility(View.GONE);
        findViewById(R.id.premium_content_layout).setVisibility(View.VISIBLE);
    }


    /**
     * Shows a message for referral code applied
     */
    private void showRefCodeApplied() {
        // Hides the other three panels so only the referral message shows; the benefit value is
        // concatenated with "" to give a String format argument.
        findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
        findViewById(R.id.premium_content_layout).setVisibility(View.GONE);
        findViewById(R.id.payment_success_message_root).setVisibility(View.GONE);
        findViewById(R.id.ref_code_applied_msg_root).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.ref_code_applied_msg_view)).setText(
                getString(
                        R.string.ref_code_applied_body,
                        ReferralManager.getInstance().getBenefitBanner().getBenefit() + ""
                )
        );

        findViewById(R.id.ref_applied_ok_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult(Activity.RESULT_OK);
                    }
                }
        );
    }

    /**
     * Only logged; the next tap on proceed calls startConnection again.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Utilities.log(Log.WARN,"PAY: onBillingServiceDisconnected UI");
    }

    /**
     * Acts only on an OK response with a non-null list. Just the first purchase is used, and
     * nothing happens without a selectedProduct.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchasesList) {
            Utilities.log(Log.WARN, "PAY: UI query response " + responseCode);

        if (responseCode == BillingClient.BillingResponse.OK && purchasesList != null) {
            Utilities.log(Log.WARN, "PAY: UI query resp list " + purchasesList.size());
            Purchase purchase = null;
            if (purchasesList.size() > 0) {
                purchase = purchasesList.get(0);
            }

            if (purchase == null || selectedProduct == null) {
                Utilities.log(5, "PAY: UI unable to get purchase data ");
                return;
            }
            Utilities.log(Log.WARN, "PAY: **************************************** ");
            Utilities.log(Log.WARN, "PAY: Product info  " + purchase.getSku());
            Utilities.log(Log.WARN, "PAY: orderid  " + purchase.getOrderId());
            Utilities.log(Log.WARN, "PAY: time  " + purchase.getPurchaseTime());
            Utilities.log(Log.WARN, "PAY: token  " + purchase.getPurchaseToken());

            if (selectedProduct == null) {
                Utilities.log(5, "PAY: UI unable to get selectedProduct ");
                return;
            }

            //Now push it to the server ...
            try {
                // The sku type, the store's original JSON and its signature are packed for the
                // upload. The acknowledged flag mirrors isBypass and so decides whether "bypass"
                // is sent.
                PurchaseInfo purchaseInfo = new PurchaseInfo(selectedProduct.getSkuType(), purchase.getOriginalJson(), purchase.getSignature());
                purchaseInfo.setAcknowledged(selectedProduct.isBypass());
                //force set acknowledge flag
                PaymentManager.getInstance().setAcknowledged(purchase.getOriginalJson(), true);
                submitPurchase(purchaseInfo);
            } catch (JSONException e) {
                Utilities.log(Log.WARN, "PAY: Exception to convert product " + e.getLocalizedMessage());
                e.printStackTrace();
            }

        }
    }

    //Send the subscription back to the server
    public void pushPurchaseToServer(
            PurchaseInfo purchaseInfo,
            String originalPurchaseJson
    ) {
        // With network, four parameters are sent: purchase JSON, order id, the developer payload
        // for the product, and "bypass" when acknowledged (null otherwise). Without network
        // nothing is sent; an internet receiver is enabled instead.
        if (Utilities.isNetworkAvailable()) {

            String[] postParams = new String[4];
            if (purchaseInfo != null) {
                postParams[0] = purchaseInfo.getPurchaseJson();
                postParams[1] = purchaseInfo.getOrderId();
                postParams[2] = PaymentManager.getInstance().
                        getDeveloperPayload(purchaseInfo.getProductId());
                postParams[3] = purchaseInfo.isAcknowledged() ? "bypass" : null;
            }

            BackgroundTask task = new BackgroundTask(
                    ApplicationNekt.getAppContext(),
                    responseListener,
                    postParams,
                    originalPurchaseJson,
                    261
            );
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Utilities.log(Log.WARN, "ActivitySub: Need to push the purchase info once got the internet...");
            Utilities.enableInternetReceiver();
        }
    }

    /**
     * Routes background replies by request mode; other modes and null results (except mode 261)
     * are ignored.
     */
    public void onResult(final Object result, int qrc) {
        Boolean dataIsValid;
        switch (qrc) {
            case 260 : {
                if (result != null) {
                    JSONObject jsonObj = (JSONObject) result;
                    // The errorcode is parsed before checking that it exists and is reused for the
                    // referral branches. Example: errorcode "200" with a productId applies that
                    // product as the promo; "220" hands the code to applyRefCode; "412" shows the
                    // invalid referral message; anything else shows the generic promo error.
                    Integer ec = Integer.parseInt(jsonObj.optString("errorcode"));
                    String product_id = null;
                    if (jsonObj.has("errorcode")) {
                        if (Integer.parseInt(jsonObj.optString("errorcode")) == HttpURLConnection.HTTP_OK) {
                            product_id = jsonObj.optString("productId");
                        }
                    }
                    if (!Utilities.isEmpty(product_id)) {
                        PaymentManager.getInstance().setPromoProduct(product_id);
                        applyPromoSuccess();
                        loadPromoImage();
                    } else {
                        // The code is copied and then cleared, so the next entry starts fresh
                        // while the copy goes to applyRefCode.
                        final String promoCodeEntered = pendingPromoCode;
                        pendingPromoCode = null;

                        if (ec == 220) {
                            // valid referral code entered
                            hideKeyboard();
                            ReferralUtils.logRefEvent(
                                    "ActivityPremium: user entered valid ref code: "
                                            + promoCodeEntered
                            );
                            applyRefCode(promoCodeEntered);

                        } else if (ec == 412) {
                            // invalid referral code entered
                            showPromoError(getString(R.string.ref_code_invalid_msg));
                        } else {
                            // error response or error code
                            showPromoError(getString(R.string.enter_valid_promo_code));
                        }
                    }

                }
            }
            break;

            case 259: {
                if (result != null) {
                    // PaymentManager keeps the list and decides which product is selected; this
                    // activity only reads the choice.
                    ProductList list = (ProductList) result;
                    PaymentManager.getInstance().setProductList(list);
                    //Select a product now
                    selectedProduct = PaymentManager.getInstance().getSelectedProduct();
                    showPriceAndPromo();
                }
            }
            break;

            case 261: {
                // True means the server accepted the purchase and the premium state is refreshed;
                // false is only logged, and the progress view stays.
                dataIsValid = (Boolean) result;
                if (dataIsValid) {
                    refreshAfterPayment();
                } else {
                    Utilities.log(Log.WARN, "Put_purchase failed...");

                }
            }
            break;
        }
    }

    /**
     * Needs network; otherwise it shows a dialog. The connection result arrives in
     * onBillingSetupFinished.
     */
    public void isInstallIdPopupShown(){
        if (!Utilities.isNetworkAvailable()){
            showNoInternetDialog(); return;
        }
        billingClient.startConnection(
                ActivityPremium.this
        );
    }

    @Override
    public void onBillingSetupFinished(int billingResponseCode) {
        Utilities.log(Log.WARN, "PAY: onBillingSetupFinished UI " + billingResponseCode);
        // On a successful connection it launches the store flow for selectedProduct, using INAPP
        // for one-time products and SUBS otherwise.
        if (billingResponseCode == BillingClient.BillingResponse.OK) {
            Utilities.log(5, "PAY: Launching purchase flow for subscription." + selectedProduct.getProductId());
            final String currentlySelectedProductId = selectedProduct.getProductId();

            BillingFlowParams purchaseParams =
                    BillingFlowParams.newBuilder()
                            .setSku(currentlySelectedProductId)
                            .setType(selectedProduct.isInApp() ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS)
                            .build();

            final int launchResponse = billingClient.launchBillingFlow(this, purchaseParams);
            Utilities.log(Log.WARN, "PAY: response for launch" + launchResponse);

            // A refused launch shows a toast with its response code. An accepted one sets
            // is_payment_screen_loaded and records the product, currency and price before the
            // purchase outcome reaches onPurchasesUpdated.
            if (launchResponse != BillingClient.BillingResponse.OK) {
                Toast.makeText(
                        ApplicationNekt.getAppContext(),
                        ApplicationNekt.getAppContext().getString(
                                R.string.google_play_error,
                                launchResponse
                        ),
                        Toast.LENGTH_LONG
                ).show();
            } else {
                AppPreferences.putBoolean("is_payment_screen_loaded",true);
                PaymentManager
                        .getInstance()
                        .recordPurchase(selectedProduct.getProductId(), currencyCode, introPrice);
            }
        } else {
            // Setup failed, so a service-unavailable toast is shown and no flow is launched.
            Utilities.log(Log.WARN, "PAY: Unable to establish connection");
            Toast.makeText(
                    ApplicationNekt.getAppContext(),
                    ApplicationNekt.getAppContext().getString(R.string.service_not_available),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    // ---------------------------------- ACTIVITY LIFECYCLE --------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new CallbackManager is created on every call and given the result; the result code is
        // then logged.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Utilities.log(Log.WARN, "ActivitySub :Payment response received. " +resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium);

        // The client is created before the layout branch but connects only on proceed.
        billingClient =
                BillingClient.newBuilder(this)
                        .setListener(this)
                        .build();

        Utilities.log(Log.WARN, "PAY: Billing UI init done");
        // Must be assigned before loadProducts below starts the first task that uses it.
        responseListener = new ValueCallback() {
            @Override
            public void onResult(Object value, int requestMode) {
                ActivityPremium.this.onResult(value, requestMode);
            }
        };

        // A premium user who is not forced to pay is shown the paid_user_layout

        final boolean forcePayment = getIntent().getBooleanExtra("INTENT_IS_FORCE_PAYMENT", false);

        onRefresh();
        // A premium user opened without INTENT_IS_FORCE_PAYMENT sees the paid-user layout; no
        // products load and no buttons are bound.
        if(PremiumStatus.getInstance().isPremium() && !forcePayment){
            findViewById(R.id.premium_bottom_layout).setVisibility(View.GONE);
            findViewById(R.id.paid_user_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.price_detail_layout).setVisibility(View.GONE);

        }else{
            findViewById(R.id.premium_bottom_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.paid_user_layout).setVisibility(View.GONE);
            findViewById(R.id.price_detail_layout).setVisibility(View.VISIBLE);
            loadProducts();
            bindButtons();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection is ended only if it is ready, since it is opened only on the purchase
        // path.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only logs; no state is saved or released here.
        Utilities.log(5, "ActivitySub :On pause called... ");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs; no price or product reload happens on resume.
        Utilities.log(5, "ActivitySub :On Resume called... ");
    }

}
