/*
 * Runs a purchase dialog for a premium product. On creation it shows a spinner, fetches the
 * product inventory in a background task, and then shows the price, trial hint and promo image for
 * the product that PaymentManager selects. Results for inventory (259), promo checks (260) and
 * purchase reporting (261) all return through one ValueCallback into handleResult. A promo code is
 * checked locally first and otherwise by the server; an accepted code replaces the selected
 * product. Proceeding either completes a bypass purchase locally or launches billing, whose
 * outcome arrives in onActivityResult and is then reported to the server.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.payment.billing.BillingHelper;
import com.velsalin.rolo.payment.billing.BillingResult;
import com.velsalin.rolo.payment.billing.Inventory;
import com.velsalin.rolo.payment.billing.Purchase;
import com.velsalin.rolo.payment.billing.PurchaseReceiver;
import com.velsalin.rolo.payment.billing.Product;
import com.velsalin.rolo.payment.billing.CountryPrice;
import com.velsalin.rolo.payment.PaymentManager;
import com.velsalin.rolo.payment.PaymentUtils;
import com.velsalin.rolo.payment.ProductUpdateListener;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.themes.dialogs.FakePaymentDialog;
import com.velsalin.rolo.themes.dialogs.listeners.FakePaymentListener;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.ui.views.ButtonType1;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.utils.ImageLoader2;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.analytics.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed to PurchaseReceiver as its prices listener, and added to PaymentManager as a product
 * listener only between onResume and onPause.
 */
public class ActivitySubscriptionDialog
        extends BaseActivity
        implements PurchaseReceiver.PricesUpdateListener, ProductUpdateListener {

    /**
     * Replaced in initBilling and set to null in onDestroy. The setup and purchase callbacks check
     * it for null to detect that the activity has been torn down.
     */
    BillingHelper billingHelper;
    /**
     * Created only after billing setup succeeds, so onDestroy unregisters it only when it is
     * non-null.
     */
    PurchaseReceiver purchaseReceiver;
    /**
     * Set by showPrices from the matched country price: the intro price when there is one,
     * otherwise the regular price. Passed to recordPurchase when a billing flow starts. Stays null
     * or keeps its previous value when no country price matches.
     */
    String offerPrice;
    String currencyCode;

    /**
     * Product that is shown and bought. It is read from PaymentManager after the inventory loads
     * and again after a promo is applied; while it is null, Proceed does nothing.
     */
    Product selectedProduct = null;


    /**
     * Shared by all three background task kinds; the int source handed back selects the branch in
     * handleResult.
     */
    private ValueCallback resultCallback;
    /**
     * Last submitted code, kept so that a network retry can resend it. Cleared once it is bound to
     * a product in PaymentManager, or when the server rejects it.
     */
    private String promoCode = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before setupButtons and later methods look up their views.
        this.setContentView(R.layout.activity_subscription_dialog);

        setupButtons();

        resultCallback = new ValueCallback() {
            @Override
            public void onResult(Object result, int source) {
                ActivitySubscriptionDialog.this.handleResult(result, source);
            }
        };

        // Shows the spinner and starts the inventory task, or shows the offline error. It runs
        // after resultCallback is assigned because the task reports through that callback.
        loadProducts();

        trackPaymentScreenVisit();

        // initialize the in-app billing
        initBilling(this);
    }

    private void trackPaymentScreenVisit() {
        Analytics.getInstance().logEvent("payment_screen_visited");
    }

    /**
     * The trial banner shows only when the product has a positive trial length. A length of 365
     * gets its own beta-offer heading; any other value, for example 7, is formatted into the
     * generic heading. The message line takes the day count in both cases.
     */
    private void showTrialHint() {
        LinearLayout trialHintContainer = (LinearLayout) findViewById(R.id.trail_hint_container);
        if (selectedProduct != null && selectedProduct.getTrialDays() > 0) {
            trialHintContainer.setVisibility(View.VISIBLE);
            TextView trialText = (TextView) findViewById(R.id.trial_hint_text_head);
            TextView trialMessageTxt = (TextView) findViewById(R.id.trial_hint_text_message);

            if (selectedProduct.getTrialDays() == 365) {
                trialText.setText(getString(R.string.subscription_trail_period_head_beta_offer)) ;
            } else {
                trialText.setText(getString(R.string.subscription_trail_period_head,selectedProduct.getTrialDays()));
            }
            trialMessageTxt.setText(getString(R.string.subscription_trail_period_message, selectedProduct.getTrialDays()));

        } else {
            trialHintContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once the inventory arrives. Leaving the loading state also refreshes the promo image,
     * and setupPromoButton then renders the prices.
     */
    private void showPaymentDetails() {
        this.setLoading(false);
        setupPromoButton();
    }

    private void showPurchaseResult() {
        showResultScreen();
    }

    /**
     * Dispatches on the source code given to BackgroundTask: 259 is inventory, 260 is promo
     * verification, 261 is the purchase push. A null result for 259 or 260 is ignored, which
     * leaves the screen as it was.
     */
    public void handleResult(Object result, int source) {
        switch (source) {
            case 259:
                if (result != null) {
                    // get prices
                    Inventory inventory = (Inventory) result;
                    // The inventory is stored first so that getProduct chooses from the new data.
                    PaymentManager.getInstance().setInventory(inventory);
                    selectedProduct = PaymentManager.getInstance().getProduct();
                    showPaymentDetails();
                }
                break;
            case 260:

                if (result != null) {
                    JSONObject jResult = (JSONObject) result;

                    // productId stays null unless errorcode parses to 200. For example,
                    // {"errorcode":"200","productId":"x"} selects x, while errorcode 404 or a
                    // missing key leads to the error branch. A non-numeric errorcode makes
                    // parseInt throw NumberFormatException.
                    String productId = null;
                    if (jResult.has("errorcode")) {
                        int errorCode = Integer.parseInt(jResult.optString("errorcode"));
                        if (errorCode == 200) {
                            productId = jResult.optString("productId");
                        }
                    }

                    if (!Utilities.isEmpty(productId)) {
                        // The product named by the server becomes the promo product, so the
                        // getProduct call inside onPromoApplied picks it up.
                        PaymentManager.getInstance().setPromoProduct(productId);
                        onPromoApplied();
                        showPromoImage();
                    } else {
                        // Clearing the code stops a later retry from resending a rejected value.
                        // The server's errorstr is shown when present, otherwise a generic
                        // message.
                        promoCode = null;
                        String err = jResult.has("errorstr") ? jResult.optString("errorstr") : getString(R.string.enter_valid_promo_code);
                        showPromoError(err);
                    }
                }
                break;
            case 261:
                // The result is cast to Boolean and unboxed, so it must be a non-null Boolean. On
                // success the result screen is shown before PaymentManager is reset.
                if ((Boolean) result) {
                    showPurchaseResult();
                    PaymentManager.getInstance().reset();
                } else {
                    Utilities.log(5, "Put_purchase failed...");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches between the spinner and the content with its background layer. The content uses
     * INVISIBLE rather than GONE, so its layout space is kept. Leaving the loading state also
     * redraws the promo image.
     */
    private void setLoading(boolean loading) {
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.subscripton_layout_container);
        RelativeLayout progressLayout = (RelativeLayout) findViewById(R.id.progress_bar_container);

        FrameLayout backgroundEffectLayer = (FrameLayout) findViewById(R.id.star_background);

        if (loading) {
            contentLayout.setVisibility(View.INVISIBLE);
            backgroundEffectLayer.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            backgroundEffectLayer.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            showPromoImage();
        }
    }

    /**
     * The product's own promo URL takes precedence and returns early. Only when a product exists
     * but has no promo URL does the code fall through to the country price for the stored phone
     * number. With no product, or no country image, the view stays hidden.
     */
    private void showPromoImage() {
        ImageView promoImageView = (ImageView) findViewById(R.id.promo_image);
        if (selectedProduct == null) {
            Utilities.log(5, "Product not available");
            promoImageView.setVisibility(View.GONE);
            return;
        } else if (Utilities.isEmpty(selectedProduct.getPromoImageUrl())) {
            Utilities.log(5, "Product does not have promo");
            promoImageView.setVisibility(View.GONE);
        } else {
            Utilities.log(5, "Product has promo");
            promoImageView.setVisibility(View.VISIBLE);
            ImageLoader2.load(selectedProduct.getPromoImageUrl(), ApplicationNekt.getAppContext(), promoImageView, 570, 110);
            return;
        }

        // try to get it from the country specific prices.
        String userPhoneNumber = Utilities.normalizeNumber(AppPreferences.getString("USER_PHONE_NUMBER"));
        // Country prices are looked up by the normalized phone number read from preferences, the
        // same key that showPrices uses.
        CountryPrice countryPrice = selectedProduct.getCountryPrice(userPhoneNumber);
        if(countryPrice != null && !Utilities.isEmpty(countryPrice.getPromoImageUrl())){
            Utilities.log(5, "Product has promo for "+userPhoneNumber);
            promoImageView.setVisibility(View.VISIBLE);
            ImageLoader2.load(countryPrice.getPromoImageUrl(), ApplicationNekt.getAppContext(), promoImageView, 570, 110);
        }
    }

    /**
     * When networkError is true, a promo check failed offline, so the stored promoCode is sent
     * again. When it is false, the product fetch failed, so the spinner is shown again and the
     * fetch restarts.
     */
    private void retryLoad(final boolean networkError) {
        FrameLayout alertMessageContainer = (FrameLayout) findViewById(R.id.alert_message_container);
        alertMessageContainer.setVisibility(View.GONE);
        if (networkError) {
            // local error like verifying promocode due
            // to network issue.
            verifyPromoCode(promoCode);
        } else {
            RelativeLayout progressLayout = (RelativeLayout) findViewById(R.id.progress_bar_container);
            progressLayout.setVisibility(View.VISIBLE);
            loadProducts();
        }
    }

    /**
     * Shows the retry/cancel alert. The listeners are reattached on each call and capture
     * networkError, so Retry repeats the step that failed. For a product-load failure the spinner
     * is hidden; for a promo failure the screen underneath is left unchanged.
     */
    private void showError(final boolean networkError) {


        FrameLayout alertMessageContainer = (FrameLayout) findViewById(R.id.alert_message_container);
        alertMessageContainer.setVisibility(View.VISIBLE);


        TextView okBtn = (TextView) findViewById(R.id.error_retry_button);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad(networkError);
            }
        });
        TextView cancelBtn = (TextView) findViewById(R.id.error_cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (!networkError) {
            RelativeLayout progressLayout = (RelativeLayout) findViewById(R.id.progress_bar_container);
            progressLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Connectivity is checked before starting the task. When offline, showError(false) is called,
     * which sets up Retry to reload the products.
     */
    private void loadProducts() {
        setLoading(true);
        if (Utilities.isNetworkAvailable()) {
            fetchProducts();
        } else {
            showError(false);
        }
    }

    /**
     * Proceed logs an analytics event and then attempts a purchase. Not Now logs an event and
     * closes the dialog without buying.
     */
    private void setupButtons() {
        RelativeLayout proceedBtnLayout;
        proceedBtnLayout = (RelativeLayout) findViewById(R.id.proceed_button_container);
        proceedBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().logEvent("upgrade_to_premium_pay");
                onProceedClicked();
            }
        });

        TextView notNowBtn = (TextView) findViewById(R.id.not_now_btn);
        notNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().logEvent("payment_not_now_clicked");
                finish();
            }
        });
    }

    /**
     * Receives a currency code from showPrices, or null when no country price matched, and returns
     * the symbol used as the price prefix.
     */
    private String localizePrice(String priceStr) {
        return Utilities.getCurrencySymbol(priceStr);
    }

    /**
     * Renders the header, prices and trial hint for selectedProduct. With an intro price, for
     * example regular 9.99 and intro 4.99 in USD, the regular price is struck through and the
     * offer shows 4.99, so offerPrice becomes 4.99. Without an intro price only the regular price
     * is shown. With no country match, the product's default price is shown.
     */
    private void showPrices() {

        TextView offerPriceTv = (TextView) findViewById(R.id.offer_price);
        TextView originalPriceTV = (TextView) findViewById(R.id.original_price);
        TextView headerText = (TextView) findViewById(R.id.header_text);

        String deviceCountryCode = Utilities.normalizeNumber(AppPreferences.getString("USER_PHONE_NUMBER"));

        if (selectedProduct != null) {
            // In-app products and subscriptions get different titles; the same flag later selects
            // the billing item type.
            if (selectedProduct.isInApp()) {
                 headerText.setText(getString(R.string.inapp_dialog_title));
            } else {
                 headerText.setText(getString(R.string.subscription_dialog_title));
            }

            PaymentManager.getInstance().refresh();

            CountryPrice price = selectedProduct.getCountryPrice(deviceCountryCode);
            if (price != null) {

                if (!Utilities.isEmpty(price.getIntroPrice())) {
                    // intro prices available...

                    String originalPrice = localizePrice(price.getCurrencyCode());

                    originalPriceTV.setVisibility(View.VISIBLE);
                    originalPriceTV.setText(originalPrice + " " + price.getPrice());
                    offerPriceTv.setText(originalPrice + " " + price.getIntroPrice());
                    offerPrice = price.getIntroPrice();
                    // The strike-through flag is OR-ed into the existing flags, so the TextView's
                    // other paint settings are kept.
                    originalPriceTV.setPaintFlags(originalPriceTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    // A product that carries its own promo code registers it with PaymentManager
                    // against this product's id.
                    if(selectedProduct.getPromoCode() != null){
                        PaymentManager.getInstance().setPromoCode(selectedProduct.getPromoCode(),selectedProduct.getProductId());
                        Utilities.log(5, "Current promo code :"+selectedProduct.getPromoCode());
                    }
                } else {
                    Utilities.log(5, "There's no introductory price for this product... "+selectedProduct.getProductId());
                    String originalPrice = localizePrice(price.getCurrencyCode());
                    originalPriceTV.setVisibility(View.INVISIBLE);
                    offerPriceTv.setText(originalPrice + " " + price.getPrice());
                    offerPrice = price.getPrice();
                }
                currencyCode = price.getCurrencyCode();
            } else {
                // country code not found. so resort to default
                String originalPrice = localizePrice(null);
                originalPriceTV.setVisibility(View.INVISIBLE);
                Utilities.log(5, "There's no country wise price in this product... "+selectedProduct.getProductId());
                offerPriceTv.setText(originalPrice + " " + selectedProduct.getPrice());
            }
        } else {
            Utilities.log(5, "There's no Selected product .in list... ");
        }
        // Runs on every path, so the trial banner follows the selected product even when no price
        // could be shown.
        showTrialHint();
    }

    /**
     * Prices are rendered here as well, so every call redraws the visible price before wiring the
     * promo button.
     */
    private void setupPromoButton() {
        TextView promoCodeBtn = (TextView) findViewById(R.id.promo_code_button);
        showPrices();
        promoCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPromoEntry();
            }
        });
    }

    /**
     * Replaces the promo button with the input box. Apply validates the typed text, and typing any
     * character hides a previously shown error label.
     */
    private void showPromoEntry() {
        TextView promoCodeBtn = (TextView) findViewById(R.id.promo_code_button);
        promoCodeBtn.setVisibility(View.GONE);

        RelativeLayout promoEnterContainer = (RelativeLayout) findViewById(R.id.enter_promo_code_container);
        promoEnterContainer.setVisibility(View.VISIBLE);

        ButtonType1 applyButton = (ButtonType1) findViewById(R.id.apply_button);
        applyButton.label.setText(getString(R.string.subscription_promo_code_apply_button));

        final EditText input = (EditText) findViewById(R.id.promo_code_input);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = input.getText().toString();
                validatePromoCode(code);
            }
        });
        final TextView invalidPromoCodeLbl = (TextView) findViewById(R.id.invalidPromoCodeLbl);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    if (invalidPromoCodeLbl != null && invalidPromoCodeLbl.getVisibility() == View.VISIBLE) {
                        invalidPromoCodeLbl.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * A code that PaymentManager already accepts is applied without a network call. Any other code
     * goes to the server, and the answer returns through case 260. promoCode is set in both
     * branches so that onPromoApplied or a retry can use it.
     */
    private void applyPromoCode(String code) {

        if (PaymentManager.getInstance().isValidPromo(code)) {
            promoCode = code;
            onPromoApplied();
        } else {
            promoCode = code;
            verifyPromoCode(code);
        }
    }

    /**
     * The label lookup is null-checked, so the call does nothing when the layout lacks the label.
     */
    private void showPromoError(String heading) {
        final TextView invalidPromoCodeLbl = (TextView) findViewById(R.id.invalidPromoCodeLbl);
        if (invalidPromoCodeLbl != null) {
            invalidPromoCodeLbl.setVisibility(View.VISIBLE);
            invalidPromoCodeLbl.setText(heading);
        }
    }

    /**
     * Rejects empty input and codes shorter than two characters after trimming; for example, " a "
     * fails. Otherwise the untrimmed text is passed on.
     */
    private void validatePromoCode(String code) {
        if (Utilities.isEmpty(code) || (code.trim().length() < 2)) {
            showPromoError(getString(R.string.invalid_promo_code_string));
        } else {
            applyPromoCode(code);
        }
    }

    /**
     * Acts only when the promo input has focus, which is the case right after the user types and
     * applies a code.
     */
    private void hideKeyboard() {
        EditText input = (EditText) findViewById(R.id.promo_code_input);
        if (input != null && input.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * Shared by the local and server paths. The product is read again so that a promo product set
     * by case 260 replaces the shown one. The pending code is then bound to that product's id and
     * cleared. If no product is available, the code stays pending.
     */
    private void onPromoApplied() {
        RelativeLayout promoEnterContainer = (RelativeLayout) findViewById(R.id.enter_promo_code_container);
        promoEnterContainer.setVisibility(View.GONE);

        selectedProduct = PaymentManager.getInstance().getProduct();
        if(selectedProduct != null && promoCode != null){
            PaymentManager.getInstance().setPromoCode(promoCode,selectedProduct.getProductId());
            promoCode = null;
        }
        showPrices();
        hideKeyboard();

        RelativeLayout successPromoContainer = (RelativeLayout) findViewById(R.id.success_promo_code_container);
        successPromoContainer.setVisibility(View.VISIBLE);
    }

    private void onProceedClicked() {
        Utilities.log(5, "Proceed button tapped..");
        if (selectedProduct != null) {
            startPurchase(selectedProduct);
        }
    }

    /**
     * Runs on the thread-pool executor so it does not queue behind other AsyncTasks; the inventory
     * arrives in handleResult with source 259.
     */
    private void fetchProducts() {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), resultCallback, null, 259);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When offline, the network-error alert is shown, and its Retry calls this method again with
     * the stored promoCode.
     */
    private void verifyPromoCode(String code) {
        if (!Utilities.isNetworkAvailable()) {
            showError(true);
            return;
        }
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), resultCallback, code, 260);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Only logs the outcome; the purchase itself is handled in onActivityResult through
     * PaymentManager. The null check covers a callback that arrives after onDestroy, and a payload
     * mismatch is treated like a failure.
     */
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Utilities.log(5, "ActivitySub : Purchase finished: " + result + ", purchase: " + purchase);
            if (billingHelper == null) return;

            if (result.isFailure()) {
                Utilities.log(5, "ActivitySub : Error purchasing: " + result);
                return;
            } else if (!isValidPurchase(purchase)) {
                Utilities.log(5, "ActivitySub :Error purchasing. Authenticity verification failed.");
                return;
            }

            Utilities.log(5, "ActivitySub :Purchase successful. " + purchase.getOrderId());
        }
    };

    /**
     * Disposes any earlier helper first; if dispose throws, setup is abandoned and the old
     * reference remains. A null context falls back to the application context. The purchases
     * receiver is registered only after setup succeeds and the helper still exists.
     */
    private void initBilling(Context activity) {
        // If we need to reset the helper for the existing activity/context
        try {
            if (billingHelper != null) billingHelper.dispose();
        } catch (BillingHelper.BillingException e) {
            Utilities.log(5, "ActivitySub :Exception while dispose... ");
            return;
        }

        if (activity == null) {
            billingHelper = new BillingHelper(ApplicationNekt.getAppContext(), PaymentUtils.getLicenseKey());
        } else {
            billingHelper = new BillingHelper(activity, PaymentUtils.getLicenseKey());
        }

        billingHelper.enableDebugLogging(true);
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            public void onSetupFinished(BillingResult result) {
                Utilities.log(5, "ActivitySub :Setup finished.");

                if (!result.isSuccess()) {
                    // Oh no, there was a problem.
                    Utilities.log(5, "ActivitySub :Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                if (billingHelper != null) {
                    purchaseReceiver = new PurchaseReceiver(ActivitySubscriptionDialog.this);
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(purchaseReceiver, filter);

                    Utilities.log(5, "ActivitySub :Setup successful. No need to Querying inventory.");
                }
            }
        });
    }

    /**
     * Compares the purchase's developer payload with the expected one, ignoring case. A null
     * payload on the purchase throws NullPointerException.
     */
    boolean isValidPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        String authenticity = PaymentUtils.getDeveloperPayload();

        if (payload.equalsIgnoreCase(authenticity)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false without launching when subscriptions are unsupported (this is checked even for
     * in-app products), when the helper throws BillingException, or when IllegalStateException is
     * thrown. The first and last cases also show a toast. Request code 10001 goes with the launch,
     * and the response is handled in onActivityResult.
     */
    public boolean launchPurchaseFlow(Activity activity, Product product) {
        boolean result = true;
        if (!billingHelper.subscriptionsSupported()) {
            Utilities.log(5, "ActivitySub :Subscriptions not supported on your device yet. Sorry!");
            Toast.makeText(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.subscription_not_supported_on_device), Toast.LENGTH_SHORT).show();
            return false;
        }

        String payload = PaymentUtils.getDeveloperPayload();
        Utilities.log(5, "ActivitySub :Launching purchase flow for subscription." + product.getProductId());
        try {
            billingHelper.endAsyncOperation();
            String productId = product.getProductId();
            // "inapp" and "subs" are the item types used by the billing API.
            String type = product.isInApp() ? "inapp" : "subs";
            billingHelper.launchPurchaseFlow(activity, productId, type, null,
                    10001, purchaseFinishedListener, payload);
        } catch (BillingHelper.BillingException e) {
            Utilities.log(5, "ActivitySub :Error launching purchase flow. Another async operation in progress.");
            result = false;
        } catch (IllegalStateException ex){
            ex.printStackTrace();
            Utilities.log(5, "makePurchase: Exception : "+ ex.getMessage());
            Toast.makeText(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * Left empty; products reach this screen through the 259 task instead.
     */
    @Override
    public void onProductsLoaded() {

    }

    /**
     * Bypass products skip billing. A Purchase is built locally with state 0, the current time and
     * JSON holding only productId, recorded with BYPASS markers, and completed at once. Otherwise
     * billing starts, and the attempt is recorded with the currency and offer price from
     * showPrices only if the launch succeeded.
     */
    private void startPurchase(Product product) {
        if (product.isBypass()) {
            // let's bypass payment flow if the product has bypass flag set
            Utilities.log(5, "ActivitySub : Bypass flag is set, free!!!");
            Purchase bypassPurchase = null;
            try {
                bypassPurchase = new Purchase(null, null, null);
                bypassPurchase.setProductId(product.getProductId());
                bypassPurchase.setPackageName(ApplicationNekt.getAppContext().getPackageName());
                bypassPurchase.setPurchaseState(0);
                bypassPurchase.setBypass(true);
                bypassPurchase.setPurchaseTime(System.currentTimeMillis());

                // need to fill json data
                JSONObject dataJson = new JSONObject();
                dataJson.put("productId", product.getProductId());

                bypassPurchase.setOriginalJson(dataJson.toString());


                // save purchase records
                PaymentManager.getInstance().recordPurchase(product.getProductId(), "BYPASS", "BYPASS");

                AppPreferences.putInt("current_subscription_value", 20);
            } catch (JSONException e) {
                // onPurchaseCompleted still runs after a JSONException, with whatever purchase
                // object was built so far (null if the constructor threw).
                e.printStackTrace();
            }
            onPurchaseCompleted(bypassPurchase);
        } else {
            boolean purchaseInitiated = launchPurchaseFlow(this, product);
            if (purchaseInitiated) {
                AppPreferences.putBoolean("is_payment_screen_loaded", true);
                PaymentManager.getInstance().recordPurchase(product.getProductId(), currencyCode, offerPrice);
            }
        }
    }

    /**
     * Hides the title and the purchase workflow and shows the success panel, whose OK button
     * closes the activity.
     */
    private void showSuccessMessage() {
        LinearLayout myAccountTitle = (LinearLayout) findViewById(R.id.annual_subscription_title);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.payment_work_flow_root);
        RelativeLayout successMessage = (RelativeLayout) findViewById(R.id.payment_success_message_root);
        myAccountTitle.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        successMessage.setVisibility(View.VISIBLE);

        RelativeLayout okButtonContainer = (RelativeLayout) findViewById(R.id.ok_button_container);
        okButtonContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Only logs the updated price; the displayed prices are not redrawn here.
     */
    @Override
    public void onPricesUpdated() {
        Product p = PaymentManager.getInstance().getProduct();
        if (p != null) {
            Utilities.log(5, "ActivitySub :Prices updated " + p.getProductId() + " to " + p.getPrice());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utilities.log(5, "ActivitySub :On Resume called... ");
        // Listener registration matches the activity's visible lifetime and is paired with removal
        // in onPause.
        PaymentManager.getInstance().addListener((ProductUpdateListener) this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.log(5, "ActivitySub :On pause called... ");
        PaymentManager.getInstance().removeListener(this);
    }


    /**
     * Packs the token, order id, a signature of the original JSON and an optional bypass marker
     * into four slots for the 261 task. Index 3 stays null for normal purchases, and a null
     * purchase still sends four nulls. When offline, nothing is sent and a network error is shown.
     */
    public void pushPurchaseInfo(Purchase purchase, String currentOrdinal) {
        if (!Utilities.isNetworkAvailable()) {
            Utilities.log(5, "ActivitySub: Need to push the purchase info once got the internet...");
            Utilities.showNetworkError();
        } else {
            String[] purchaseInfo = new String[4];
            if (purchase != null) {

                purchaseInfo[0] = purchase.getToken();
                purchaseInfo[1] = purchase.getOrderId();
                purchaseInfo[2] = PaymentManager.getInstance().getSignature(purchase.getOriginalJson());

                if (purchase.isBypass()) { // check if bypass enabled
                    purchaseInfo[3] = "bypass";
                }
            }

            BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), resultCallback, purchaseInfo, currentOrdinal,
                    261);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The promo failure flag selects promo-specific text. Close records that the popup was shown
     * and finishes the activity. Outside taps are ignored, while a cancel (for example, Back) also
     * finishes; Continue does nothing.
     */
    private void showFakePaymentDialog() {

        String title = getString(R.string.fake_payment_dialog_title);
        String message = getString(R.string.fake_payment_failed_msg);
        boolean purchaseWithPromo = AppPreferences.getBoolean("KEY_PAYMENT_VERFICATION_PROMO_FAILED",false);
        if (purchaseWithPromo) { // show different message for purchase with promo
            title = getString(R.string.fake_payment_promo_dialog_title);
            message = getString(R.string.fake_payment_promo_failed_msg);
        }

        FakePaymentDialog dialog = new FakePaymentDialog(this, 50, title, message, new FakePaymentListener() {
            @Override
            public void onContinue() {

            }

            @Override
            public void onClose() {
                AppPreferences.putBoolean("KEY_PAYMENT_FAILED_POPUP_ALREADY_SHOWN", true);
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Keeps the spinner up with a status line while the purchase report is in flight.
     */
    private void showProgressStatus() {
        setLoading(true);
        RoloTextView progressStatus = (RoloTextView) findViewById(R.id.progressbar_status_text);
        progressStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Either verification-failure flag in preferences leads to the failure dialog; otherwise the
     * success panel is shown.
     */
    private void showResultScreen() {
        setLoading(false);
        if (AppPreferences.getBoolean("KEY_PAYMENT_VERFICATION_FAILED", false)
                || AppPreferences.getBoolean("KEY_PAYMENT_VERFICATION_PROMO_FAILED", false)) {
            showFakePaymentDialog();
        } else {
            showSuccessMessage();
        }
    }

    /**
     * Every completion from this screen passes the ordinal "0" to the push task.
     */
    private void onPurchaseCompleted(Purchase purchase) {
        showProgressStatus();
        pushPurchaseInfo(purchase, "0");
    }


    /**
     * PaymentManager reports the outcome in result[0]. -1 passes the result to the superclass; 1
     * carries the Purchase in result[1] for completion; 2 is a user cancel, and any other value a
     * failure, both of which are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       com.facebook.e_2.a_2.a().a(requestCode, resultCode, data);
        Utilities.log(5, "ActivitySub :Payment response received. ");
        Object[] result = PaymentManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        int purcahseResult = (int) result[0];
        if (purcahseResult == -1) {
            // Pass on the activity result to the helper for handling
            super.onActivityResult(requestCode, resultCode, data);
        } else if (purcahseResult == 1) {
            // procced with enrolling the user / completing the purcahse
            onPurchaseCompleted((Purchase) result[1]);
        } else if (purcahseResult == 2) {
            Utilities.log(5, "ActivitySub :Payment canceled by user");
        } else {
            Utilities.log(5, "ActivitySub :Payment FAILED..");
        }
    }

    /**
     * The receiver exists only if billing setup succeeded, hence the null check. The helper
     * reference is cleared even when release throws, so late billing callbacks see null and
     * return.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (purchaseReceiver != null)
            unregisterReceiver(purchaseReceiver);

        Utilities.log(5, "ActivitySub : Destroying helper.");
        if (billingHelper != null) {
            try {
                billingHelper.release();
            }catch (Exception e){
                Utilities.log(5, "Payment screen: onDestroy" + e.getLocalizedMessage());
                e.printStackTrace();
            }
            billingHelper = null;

        }
    }

}
