/*
 * Wraps one native ad's JSON data. Getters read text fields, images and raw objects from that
 * data, and registerViewForInteraction binds the ad to a container view, adding an ad-choice
 * button, click handlers and visibility tracking. After registration, scroll and layout callbacks
 * measure how much of the container is on screen. At 50 percent or more, the impression trackers
 * are sent once on a background thread and any media view's video is started or resumed; below
 * that, the video is paused. Clicks send the click trackers and then open the primary or fallback
 * link through intents. setMediation must run before registration for the mediated paths to be
 * taken.
 */
package com.dorvero.android.ads.nativeads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.net.RequestHelper;
import com.dorvero.android.ads.R;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.mediation.VmaxMediationSelector;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.NetUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own attach-state, layout and scroll listener. registerViewForInteraction and
 * registerScrollObserver hook the attach and scroll roles onto the container.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class NativeAd implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener, ViewTreeObserver.OnScrollChangedListener {

    public static final String TAG = "vmax";
    /**
     * Inclusive visibility threshold in percent. A value of 50 or more counts as in view for both
     * the one-time impression and the video start and resume decisions.
     */
    public static final int MIN_VISIBLE_PERCENT = 50;

    /**
     * Set on the calling thread right after the impression thread starts, so later visibility
     * checks never start a second one. Nothing in this class resets it.
     */
    private boolean impressionFired = false;

    private ImageView adChoiceButton;
    /**
     * Cached by hasAdChoiceUrl from the adchoiceActionURL key and opened by the ad-choice button.
     * It stays null until registration reads it.
     */
    String adchoiceActionUrl;
    VmaxAdView adView;
    /**
     * Told about onAdLeftApplication after a click starts an activity. It may stay null, which
     * turns those callbacks off.
     */
    VmaxAdListener adListener = null;

    JSONObject adData;
    Context context;
    private String mediationName;
    private boolean isMediated;
    private VmaxMediationSelector mediationSelector;

    /**
     * Label returned by getNativeAdPartner. setMediation replaces it based on the mediation name.
     */
    private String nativeAdPartner = "Vmax";

    /**
     * Vmax asset images
     */

    private VmaxImage icon = null;
    /**
     * Each image holder, including icon, is created lazily by its getter and then reused. Repeated
     * getter calls therefore return the same object, refreshed from adData each time.
     */
    private VmaxImage adChoiceImage = null;
    private VmaxImage bannerImage = null;
    private VmaxImage mainImage = null;
    private VmaxImage mediumImage = null;
    private VmaxImage tileImage = null;

    /**
     * Click Url Identifier for click Url resolution
     */

    private boolean usingPrimaryLink;
    /**
     * Set by registerClickListeners and read by openClickUrl. Listeners are attached only when it
     * is non-empty, so a click never passes null to Uri.parse. usingPrimaryLink stays true while
     * this value came from linkUrl; openClickUrl clears it when it switches to linkFallback, which
     * allows only one such retry.
     */
    private String clickUrl;
    /**
     * Set during registration only when adData has a mediaView entry. When set, impression URLs
     * are queued on it instead of being requested directly, and visibility changes drive its
     * playback.
     */
    private VmaxNativeMediaView mediaView;
    /**
     * -1 until the clickable views are checked. It becomes 1 if every listed view was found under
     * the container view and 0 if any was missing.
     */
    private int viewRegistrationState = -1;

    /**
     * The RelativeLayout passed at registration. Visibility is measured on it, and the scroll
     * observer is attached to its view tree.
     */
    private ViewGroup adContainer;

    /**
     * Impression URLs already handled. Entries are only ever added, so each distinct impression
     * URL is sent or queued at most once per instance.
     */
    private HashMap<String, Boolean> firedImpressionUrls;
    /**
     * Blocks repeats only within one click. fireClickTrackers clears it at the end of every pass,
     * so each click sends every distinct tracker URL again.
     */
    HashMap<String, Boolean> firedClickUrls;

    /**
     * adData may be null. The getters that read it then return null, or an empty image holder,
     * instead of throwing.
     */
    public NativeAd(JSONObject ad_data, Context Context) {
        this.context = Context;
        firedImpressionUrls = new HashMap<String, Boolean>();
        firedClickUrls = new HashMap<String, Boolean>();
        this.adData = ad_data;
    }

    /**
     * Returns the raw value stored under a key. It returns null when adData is null, the key is
     * absent or the read fails, and callers cast the result themselves.
     */
    private Object getAssetValue(String assetName){
        Object assetValue = null;
        if(adData != null && adData.has(assetName)){
            try {
                assetValue = adData.get(assetName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return assetValue;
    }

    /**
     * Acts only once and only at the threshold. For example, a visiblePercent of 49, or -1 for a
     * view that is not shown, does nothing, while 50 starts the thread. The tracker work runs on a
     * new plain thread, so the caller, usually a view callback, is not blocked by it.
     */
    private void trackImpressionIfVisible(int visiblePercent){
        if(!impressionFired && visiblePercent >= MIN_VISIBLE_PERCENT){

            final NativeAd nativeAd = this;
            Thread impressionThread = new Thread() {
                @Override
                public final void run() {
                    // Mediated ads leave impression counting to the ad view and skip the JSON
                    // trackers entirely.
                    if(nativeAd.isMediated){
                        nativeAd.adView.hitMediationImpression();
                    }else {
                        if (nativeAd.adData != null && nativeAd.adData.has("impTrackers")) {
                            try {
                                JSONArray imp_urls = nativeAd.adData.getJSONArray("impTrackers");
                                if (imp_urls != null && imp_urls.length() > 0) {
                                    for (int i = 0; i < imp_urls.length(); i++) {
                                        String url = (String) imp_urls.getString(i);
                                        // The URL is recorded before it is sent, so a repeat later
                                        // in the array is skipped. With trackers [a, b, a], a is
                                        // handled only once.
                                        if(!nativeAd.firedImpressionUrls.containsKey(url)){
                                            nativeAd.firedImpressionUrls.put(url, true);
                                            // Without a media view, each URL is requested at once
                                            // with the device user-agent header. With a media
                                            // view, the URL is passed to it in a one-element list
                                            // instead.
                                            if(nativeAd.mediaView == null){
                                                Log.d(TAG, "makeImpressionRequest******** = " + url);
                                                Log.d(TAG, "makeImpressionRequest request header******** = " + NetUtils.getUserAgentHeader(nativeAd.context));
                                                RequestHelper helper = new RequestHelper();
                                                // The URL is trimmed for the request, while the
                                                // dedupe key keeps the untrimmed string.
                                                helper.new RequestTask(0, url.trim(), null, null, NetUtils.getUserAgentHeader(nativeAd.context), 0, nativeAd.context).execute();
                                            }else{
                                                List<String> url_list = new ArrayList<String>();
                                                url_list.add(url);
                                                nativeAd.mediaView.addBodyImpressionToImpressionList(url_list);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.d(TAG, "Processed Impression Event!!");
                }
            };
            impressionThread.start();
            impressionFired = true;
        }
    }

    /**
     * Hands each URL in clickTrackers to a RequestTask with the user-agent header, skipping
     * repeats within the array. A missing key, an empty array or a JSON error sends nothing and is
     * only logged.
     */
    private void fireClickTrackers() {
        if (adData != null && adData.has("clickTrackers")) {
            try {
                JSONArray click_urls = adData.getJSONArray("clickTrackers");
                if (click_urls != null && click_urls.length() > 0) {
                    for (int i = 0; i < click_urls.length(); i++) {
                        String url = click_urls.getString(i);
                        if (!firedClickUrls.containsKey(url)) {
                            firedClickUrls.put(url, true);
                            Log.d(TAG, "makeClickNotificationRequest******** = " + url);
                            Log.d(TAG, "makeClickNotificationRequest request header******** = " + NetUtils.getUserAgentHeader(context));
                            RequestHelper helper = new RequestHelper();
                            helper.new RequestTask(0, url.trim(), null, null, NetUtils.getUserAgentHeader(context), 0, context).execute();
                        }
                    }
                    // Clearing here means the map only blocks repeats inside this one pass. With
                    // trackers [a, a, b], a and b are each sent once on every click.
                    firedClickUrls.clear();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on this ad so that overlapping calls cannot interleave their start, pause and
     * resume decisions. For example, 100 reports fully in view and 75 reports partially in view;
     * both then start the video if it never started, or resume it if it is unfinished and not
     * already resumed. A value of 30, or -1, pauses a started, unpaused, unfinished video.
     */
    private synchronized void updateVideoPlayback(int visiblePercent, VmaxNativeMediaView vmaxNativeMediaView){
        if(visiblePercent >= MIN_VISIBLE_PERCENT){
            if(visiblePercent == 100){
                vmaxNativeMediaView.sendStatusForAdCompletelyInView();
            }else{
                vmaxNativeMediaView.sendStatusForAdPartiallyInView();
            }
            // The resumed, paused and completed checks stop the media view from getting repeated
            // resume or pause commands, or any command once the video is done.
            if(vmaxNativeMediaView.isStartVideoFired()){
                if(!vmaxNativeMediaView.isVideoAlreadyResumed() && !vmaxNativeMediaView.isVideoCompleted()){
                    Log.d(TAG, "Resuming Video!!");
                    vmaxNativeMediaView.handleResumeVideo();
                }
            }else{
                // Registration already calls startVideo once. This branch covers a later check
                // that reaches the threshold while the media view still reports that the video has
                // not started.
                vmaxNativeMediaView.startVideo();
            }
        }else{
            if(vmaxNativeMediaView.isStartVideoFired() && !vmaxNativeMediaView.isVideoAlreadyPaused() && !vmaxNativeMediaView.isVideoCompleted()){
                Log.d(TAG, "Pausing Video!!");
                vmaxNativeMediaView.handlePauseVideo();
            }
        }
    }

    /**
     * Chooses the click URL, then attaches listeners that send the click trackers and open it.
     * With no clickable list, a ViewGroup gets listeners on its direct children only, not on
     * itself or deeper descendants, and any other view gets a listener itself. With a list,
     * listeners go on the listed views only if every one is found by id under view. Any exception
     * is logged and swallowed.
     */
    private void registerClickListeners(View view, List<View> mClickableViews) {
        try {
            Log.d(TAG, "processClick: " + view);
            Log.d(TAG, "processClick listOfView: " + mClickableViews);
            if (view == null) {
                Log.d(TAG, "Must provide a View");
            } else {
                // The String cast means a non-string linkUrl throws here. The outer catch then
                // ends registration with no listeners attached.
                clickUrl = (String) getAssetValue("linkUrl");
                Log.i(TAG, "Native click url: " + clickUrl);
                // Reset to true on every registration that has a primary link, so openClickUrl can
                // again fall back once.
                usingPrimaryLink = true;
                // Still if primary link is null Blank or empty, we will fire the fall back click
                if (clickUrl == null || TextUtils.isEmpty(clickUrl)) {
                    usingPrimaryLink = false;
                    clickUrl = (String) getAssetValue("linkFallback");
                    Log.i(TAG, "fallback click url: " + clickUrl);
                }
                /********************************************************************************************************************************************************************
                 * Handling Native Click
                 *******************************************************************************************************************************************************************/

                if (mClickableViews == null) {
                    if (clickUrl == null || clickUrl.equals("")) {
                        //Do Nothing, could not find click url
                    } else {
                        if (view instanceof ViewGroup) {
                            Log.d(TAG, "Handling ViewGroup for vmax Native aD");
                            ViewGroup vg = (ViewGroup) view;
                            // Only the group's direct children receive listeners; the group itself
                            // gets none.
                            for (int i = 0; i < vg.getChildCount(); i++) {
                                View v = vg.getChildAt(i);
                                v.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Trackers are sent before the link is opened, so they go
                                        // out even when no activity can handle the link.
                                        fireClickTrackers();
                                        openClickUrl();
                                    }
                                });
                            }
                        } else {
                            Log.d(TAG, "Handling View for vmax Native aD");
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    fireClickTrackers();
                                    openClickUrl();
                                }
                            });
                        }
                    }

                } else {
                    if (clickUrl == null || clickUrl.equals("")) {
                        //DO Nothing, could not find click url
                    } else {
                        // Every clickable view must be found inside the given view
                        for (int i = 0; i < mClickableViews.size(); i++) {
                            // Each view is looked up by its id under the container view. The loop
                            // stops at the first missing view with state 0, so a later match
                            // cannot overwrite it. An empty list leaves the state at its earlier
                            // value, initially -1, so no listener is attached.
                            if (view.findViewById(mClickableViews.get(i).getId()) == null) {
                                viewRegistrationState = 0;
                                break;
                            } else {
                                viewRegistrationState = 1;
                            }
                        }
                        if (viewRegistrationState == 1) {
                            for (int i = 0; i < mClickableViews.size(); i++) {
                                mClickableViews.get(i).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        fireClickTrackers();
                                        openClickUrl();
                                    }
                                });
                            }
                        } else {
                            Log.d(TAG, "Invalid view provided for registering click");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds this ad as a scroll listener on the container's view tree and posts one delayed check.
     * Without scrolling, no callback would otherwise arrive to measure the initial visibility. The
     * no-argument Handler binds to the calling thread's looper, so this must run on a thread that
     * has one, such as the UI thread.
     */
    private void registerScrollObserver(ViewGroup vg){
        try {
            vg.getViewTreeObserver().addOnScrollChangedListener(this);
            Log.d(TAG, "Registered Observers");
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    // manually call the overriden ScrollChanged Method
                    // for first time in init
                    onScrollChanged();
                }
            };

            // The first check runs 500 ms after registration. Every call to this method, including
            // one on each re-attach, posts another check.
            handler.postDelayed(r, 500);
        }catch(IllegalStateException e){
            e.printStackTrace();
            Log.d(TAG, e.getMessage()+" At registerObserver() of NativeAd");
        }

    }

    /**
     * Caches adchoiceActionURL into adchoiceActionUrl even when it then returns false. It returns
     * true only for a non-empty value, and the value must be a string: a non-string throws
     * ClassCastException, which this catch does not handle.
     */
    private boolean hasAdChoiceUrl() {
        boolean hasAdChoice = false;
        if (adData != null) {
            if (adData.has("adchoiceActionURL")) {
                try {
                    adchoiceActionUrl = (String) adData.get("adchoiceActionURL");
                    if (adchoiceActionUrl != null && !TextUtils.isEmpty(adchoiceActionUrl)) {
                        hasAdChoice = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return hasAdChoice;
    }

    /**
     * Feeds the media view's link. Unlike registerClickListeners, it also checks that some
     * activity can open the primary link. linkUrl is kept if it is non-empty and openable;
     * otherwise linkFallback replaces it when present, or the unusable primary is kept. Without
     * linkUrl, it returns linkFallback or null.
     */
    private String resolveClickUrl() {
        String resolvedUrl = null;
        if (adData != null) {
            if (adData.has("linkUrl")) {
                try {
                    resolvedUrl = (String) getAssetValue("linkUrl");

                    Log.i(TAG, "Native click url: " + resolvedUrl);
                    // If the primary link is null, empty or cannot be opened, fall back to the fallback link
                    if (!(resolvedUrl != null && !resolvedUrl.equals("") && IntentUtils.isIntentActivityAvailable(context, resolvedUrl))) {
                        if (adData.has("linkFallback")) {
                            resolvedUrl = (String) getAssetValue("linkFallback");
                            Log.i(TAG, "Native fallback click url: " + resolvedUrl);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (adData.has("linkFallback")) {
                try {
                    resolvedUrl = (String) getAssetValue("linkFallback");
                    Log.i(TAG, "Native Fallback click url: " + resolvedUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return resolvedUrl;
    }

    /**
     * Tries the options in order. First, a plain VIEW intent for clickUrl when an activity can
     * open it. For intent: scheme URIs, it tries the parsed intent itself, then that intent's
     * browser_fallback_url extra, and last, once, the ad's linkFallback through recursion. Any
     * other scheme with no handler opens nothing. The listener hears onAdLeftApplication only when
     * an activity was started.
     */
    final void openClickUrl() {
        Uri uri = Uri.parse(clickUrl);
        boolean canHandleIntent = IntentUtils.isIntentActivityAvailable(context, uri.toString());
        String scheme = uri.getScheme();
        if (canHandleIntent) {

            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // NEW_TASK lets the context be a non-Activity context; starting an activity from an
            // application context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (adListener != null) {
                adListener.onAdLeftApplication(adView);
            }
        } else if ("intent".equals(scheme)) {
            try {
                // Turns the intent: URI into a full Intent, which may name a target package, a
                // component and extras.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Adding BROWSABLE and clearing the component and selector limits the launch to
                // activities that accept browsable intents, rather than a component named in the
                // link. setSelector exists only from API 15, hence the version check.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                // Strips the read and write URI grant flags so the link cannot pass URI
                // permissions to the launched activity.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

                boolean canHandlerDeepLinkIntent = IntentUtils.deviceCanHandleIntent(context, intent);
                Log.d(TAG, "Deeplink deviceCanHandleIntent=" + canHandlerDeepLinkIntent);
                if (canHandlerDeepLinkIntent) {
                    context.startActivity(intent);
                    if (adListener != null) {
                        adListener.onAdLeftApplication(adView);
                    }
                } else {
                    Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    //get the fallbackUrl
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    Log.d(TAG, "Deeplink fallbackUrl for nativeAd=" + fallbackUrl);
                    //launch the fallbackUrl if possible, else retry once with the fallback link
                    boolean canHandleFbUrl = IntentUtils.isIntentActivityAvailable(context, fallbackUrl);
                    if (canHandleFbUrl) {
                        webIntent.setData(Uri.parse(fallbackUrl));
                        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(webIntent);
                        if (adListener != null) {
                            adListener.onAdLeftApplication(adView);
                        }
                    } else {
                        String fallbackLink = (String) getAssetValue("linkFallback");
                        // The retry runs only while the primary link is still in use. The
                        // recursive call then sees usingPrimaryLink as false, so each click makes
                        // at most one fallback attempt; if that also fails, nothing opens.
                        if (usingPrimaryLink && !TextUtils.isEmpty(fallbackLink)) {
                            clickUrl = fallbackLink;
                            usingPrimaryLink = false;
                            openClickUrl();
                        }
                    }

                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the share of the view's area that is on screen as a truncated integer percent. It
     * returns -1 when the view is not shown or no part of it is visible. Example: a 200x100 view
     * with a visible rect of 200x60 gives 100 * 12000 / 20000 = 60.
     */
    public static int getVisiblePercent(View v) {
        int visibility = -1;
        if (v.isShown()) {
            Rect r = new Rect();
            boolean isVisible = v.getGlobalVisibleRect(r);
            if (isVisible) {
                double sVisible = r.width() * r.height();
                double sTotal = v.getWidth() * v.getHeight();
                visibility = (int) (100 * sVisible / sTotal);
            }
        }
        return visibility;
    }


    /**
     * Mandatory method to cancel any hits from adview which has been loaded for inventory,
     * when managing the same ad from our native ad
     */

    public void cancelRenderingNativeAd(VmaxAdView adView) {
        // Acts on the passed view, not on the adView field. A null argument is ignored.
        if (adView != null) {
            adView.cancelRenderingNativeAd();
        }
    }

    /**
     * Getter: adChoiceUrl
     */

    public String getAdChoiceUrl() {
        // Reads the adChoiceUrl key, which is separate from the adchoiceActionURL key that drives
        // the ad-choice button.
        String adChoiceUrl = null;
        if (adData != null) {
            if (adData.has("adChoiceUrl")) {
                try {
                    adChoiceUrl = (String) adData.get("adChoiceUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return adChoiceUrl;
    }


    /**
     * Returns the raw stored object, which need not be a view, so callers must check its type.
     */
    public Object getAdChoiceView() {

        Object adChoiceView = null;
        if (adData != null) {
            if (adData.has("adChoiceView")) {
                try {
                    adChoiceView = (Object) adData.get("adChoiceView");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return adChoiceView;
    }

    /**
     * Getter: adChoiceActionUrl
     */

    public String getAdchoiceActionUrl() {
        // Returns null until registerViewForInteraction has run hasAdChoiceUrl.
        return adchoiceActionUrl;
    }


    /**
     * Getter: Address
     */

    public String getAddress() {
        // Follows the pattern of the other text getters: it returns null when adData is null or
        // lacks the key and logs JSON errors. The stored value must be a String; any other type
        // makes the cast throw ClassCastException to the caller.
        String addr = null;
        if (adData != null) {
            if (adData.has("address")) {
                try {
                    addr = (String) adData.get("address");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return addr;
    }

    /**
     * Getter: CtaText
     */

    public String getCtaText() {
        String ctaText = null;
        if (adData != null) {
            if (adData.has("ctaText")) {
                try {
                    ctaText = (String) adData.get("ctaText");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return ctaText;
    }

    /**
     * Getter: Description
     */

    public String getDesc() {
        String desc = null;
        if (adData != null) {
            if (adData.has("desc")) {
                try {
                    desc = (String) adData.get("desc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return desc;
    }

    /**
     * Getter: Description2
     */


    public String getDesc2() {
        String desc = null;
        if (adData != null) {
            if (adData.has("desc2")) {
                try {
                    desc = (String) adData.get("desc2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return desc;
    }

    /**
     * Getter: DisplayUrl
     */

    public String getDisplayurl() {
        String url = null;
        if (adData != null) {
            if (adData.has("displayUrl")) {
                try {
                    url = (String) adData.get("displayUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return url;
    }

    /**
     * Getter: Downloads
     */

    public String getDownloads() {
        String downloads = null;
        if (adData != null) {
            if (adData.has("downloads")) {
                try {
                    downloads = (String) adData.get("downloads");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return downloads;
    }

    /**
     * Getter: Icon
     */

    public VmaxImage getIcon() {
        // Updates the holder's URL, width, height and ImageView from the imageIcon keys, skipping
        // each key that is absent. Failures are logged, and the holder is returned either way.
        Object icon = null;
        try {
            // Created once and reused, so every call returns the same holder, updated again from
            // adData.
            if (this.icon == null) this.icon = new VmaxImage();
            if (adData != null) {
                if (adData.has("imageIcon")) {
                    try {
                        icon = (String) adData.get("imageIcon");
                        if (this.icon != null) this.icon.setUrl((String) icon);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (adData.has("imageIcon_width")) {
                    // Width and height are stored as strings and parsed, so "72" becomes 72. A
                    // non-numeric or non-string value throws, the outer catch ends the update, and
                    // the later steps are skipped, leaving earlier values in place.
                    icon = Integer.parseInt((String) adData.get("imageIcon_width"));
                    if (this.icon != null) this.icon.setWidth((Integer) icon);
                }

                if (adData.has("imageIcon_height")) {
                    icon = Integer.parseInt((String) adData.get("imageIcon_height"));
                    if (this.icon != null) this.icon.setHeight((Integer) icon);
                }

                if (adData.has("imageIcon_imageView")) {
                    // Entries ending in _imageView hold a live ImageView object, not JSON text.
                    icon = (ImageView) adData.get("imageIcon_imageView");
                    if (this.icon != null) this.icon.setImageView((ImageView) icon);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.icon;
    }

    /**
     * Getter: Image Ad Choice
     */

    public VmaxImage getImageAdChoice() {
        // Works like getIcon, but any exception from the outer block is swallowed without logging.
        // The holder may then be only partly updated.
        Object image = null;
        try {
            if (this.adChoiceImage == null) this.adChoiceImage = new VmaxImage();

            if (adData != null) {
                if (adData.has("imageAdChoiceIcon")) {
                    try {
                        image = (String) adData.get("imageAdChoiceIcon");
                        if (this.adChoiceImage != null)
                            this.adChoiceImage.setUrl((String) image);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (adData.has("imageAdChoiceIcon_width")) {
                    image = Integer.parseInt((String) adData.get("imageAdChoiceIcon_width"));
                    if (this.adChoiceImage != null) this.adChoiceImage.setWidth((Integer) image);
                }

                if (adData.has("imageAdChoiceIcon_height")) {
                    image = Integer.parseInt((String) adData.get("imageAdChoiceIcon_height"));
                    if (this.adChoiceImage != null) this.adChoiceImage.setHeight((Integer) image);
                }

                if (adData.has("imageAdChoiceIcon_imageView")) {
                    image = (ImageView) adData.get("imageAdChoiceIcon_imageView");
                    if (this.adChoiceImage != null) this.adChoiceImage.setImageView((ImageView) image);
                }

            }

        } catch (Exception e) {
        }

        return this.adChoiceImage;
    }

    /**
     * Getter: Image Banner
     */

    public VmaxImage getImageBanner() {
        // Same steps as getIcon for the imageBanner keys. Exceptions from the outer block are
        // dropped silently.
        Object image = null;
        try {
            if (this.bannerImage == null) this.bannerImage = new VmaxImage();
            if (adData != null) {

                if (adData.has("imageBanner")) {
                    try {
                        image = (String) adData.get("imageBanner");
                        if (this.bannerImage != null)
                            this.bannerImage.setUrl((String) image);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (adData.has("imageBanner_width")) {
                    image = Integer.parseInt((String) adData.get("imageBanner_width"));
                    if (this.bannerImage != null) this.bannerImage.setWidth((Integer) image);
                }

                if (adData.has("imageBanner_height")) {
                    image = Integer.parseInt((String) adData.get("imageBanner_height"));
                    if (this.bannerImage != null) this.bannerImage.setHeight((Integer) image);
                }

                if (adData.has("imageBanner_imageView")) {
                    image = (ImageView) adData.get("imageBanner_imageView");
                    if (this.bannerImage != null) this.bannerImage.setImageView((ImageView) image);
                }

            }

        } catch (Exception e) {
        }

        return this.bannerImage;
    }

    /**
     * Getter: Image Main
     */

    public VmaxImage getImageMain() {
        // Same steps as getIcon for the imageMain keys. Exceptions from the outer block are
        // dropped silently.
        Object image = null;
        try {
            if (this.mainImage == null) this.mainImage = new VmaxImage();
            if (adData != null) {
                if (adData.has("imageMain")) {
                    try {
                        image = (String) adData.get("imageMain");
                        if (this.mainImage != null)
                            this.mainImage.setUrl((String) image);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (adData.has("imageMain_width")) {
                    image = Integer.parseInt((String) adData.get("imageMain_width"));
                    if (this.mainImage != null) this.mainImage.setWidth((Integer) image);
                }

                if (adData.has("imageMain_height")) {
                    image = Integer.parseInt((String) adData.get("imageMain_height"));
                    if (this.mainImage != null) this.mainImage.setHeight((Integer) image);
                }

                if (adData.has("imageMain_imageView")) {
                    image = (ImageView) adData.get("imageMain_imageView");
                    if (this.mainImage != null) this.mainImage.setImageView((ImageView) image);
                }

            }

        } catch (Exception e) {
        }

        return this.mainImage;
    }

    /**
     * Getter: Image Medium
     */

    public VmaxImage getImageMedium() {
        // Same steps as getIcon for the imageMedium keys. Exceptions from the outer block are
        // dropped silently.
        Object image = null;
        try {
            if (this.mediumImage == null) this.mediumImage = new VmaxImage();
            if (adData != null) {
                if (adData.has("imageMedium")) {
                    try {
                        image = (String) adData.get("imageMedium");
                        if (this.mediumImage != null)
                            this.mediumImage.setUrl((String) image);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (adData.has("imageMedium_width")) {
                    image = Integer.parseInt((String) adData.get("imageMedium_width"));
                    if (this.mediumImage != null) this.mediumImage.setWidth((Integer) image);
                }

                if (adData.has("imageMedium_height")) {
                    image = Integer.parseInt((String) adData.get("imageMedium_height"));
                    if (this.mediumImage != null) this.mediumImage.setHeight((Integer) image);
                }

                if (adData.has("imageMedium_imageView")) {
                    image = (ImageView) adData.get("imageMedium_imageView");
                    if (this.mediumImage != null) this.mediumImage.setImageView((ImageView) image);
                }

            }

        } catch (Exception e) {
        }

        return this.mediumImage;
    }

    /**
     * Getter: Image Tile
     */

    public VmaxImage getImageTile() {
        // Same steps as getIcon for the imageTile keys. Exceptions from the outer block are
        // dropped silently.
        Object image = null;
        try {
            if (this.tileImage == null) this.tileImage = new VmaxImage();
            if (adData != null) {

                if (adData.has("imageTile")) {
                    try {
                        image = (String) adData.get("imageTile");
                        if (this.tileImage != null)
                            this.tileImage.setUrl((String) image);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (adData.has("imageTile_width")) {
                    image = Integer.parseInt((String) adData.get("imageTile_width"));
                    if (this.tileImage != null) this.tileImage.setWidth((Integer) image);
                }

                if (adData.has("imageTile_height")) {
                    image = Integer.parseInt((String) adData.get("imageTile_height"));
                    if (this.tileImage != null) this.tileImage.setHeight((Integer) image);
                }

                if (adData.has("imageTile_imageView")) {
                    image = (ImageView) adData.get("imageTile_imageView");
                    if (this.tileImage != null) this.tileImage.setImageView((ImageView) image);
                }

            }

        } catch (Exception e) {
        }

        return this.tileImage;
    }

    /**
     * Getter: Likes
     */

    public String getLikes() {
        String likes = null;
        if (adData != null) {
            if (adData.has("likes")) {
                try {
                    likes = (String) adData.get("likes");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return likes;
    }

    /**
     * Getter: Media View
     */

    public Object getMediaView() {
        // Returns whatever object is stored under mediaView. registerViewForInteraction casts it
        // to VmaxNativeMediaView, so only that type works for registration.
        Object mediaView = null;
        if (adData != null) {
            if (adData.has("mediaView")) {
                try {
                    mediaView = adData.get("mediaView");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return mediaView;
    }

    /**
     * Getter: NativeAdPartner
     */

    public String getNativeAdPartner() {
        // Stays the default label until setMediation changes it.
        return nativeAdPartner;
    }

    /**
     * Getter: NativeAdType
     */

    public String getNativeAdType() {
        // A missing type key gives the default label, but a null adData gives null.
        String type = null;
        if (adData != null) {
            if (adData.has("type")) {
                try {
                    type = (String) adData.get("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                type = "Vmax";
            }
        }
        return type;
    }

    /**
     * Getter: Objectives
     */

    public String getObjective() {
        String objectives = null;
        if (adData != null) {
            if (adData.has("objective")) {
                try {
                    objectives = (String) adData.get("objective");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return objectives;
    }

    /**
     * Getter: Phone
     */

    public String getPhone() {
        String phone = null;
        if (adData != null) {
            if (adData.has("phone")) {
                try {
                    phone = (String) adData.get("phone");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return phone;
    }

    /**
     * Getter: Price
     */

    public String getPrice() {
        String price = null;
        if (adData != null) {
            if (adData.has("price")) {
                try {
                    price = (String) adData.get("price");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return price;
    }

    /**
     * Getter: Rating
     */

    public String getRating() {
        String rating = null;
        if (adData != null) {
            if (adData.has("rating")) {
                try {
                    rating = (String) adData.get("rating");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return rating;
    }

    /**
     * Getter: Sales Price
     */

    public String getSalePrice() {
        String salePrice = null;
        if (adData != null) {
            if (adData.has("salePrice")) {
                try {
                    salePrice = (String) adData.get("salePrice");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return salePrice;
    }

    /**
     * Getter: Sponsored
     */

    public String getSponsored() {
        String sponsored = null;
        if (adData != null) {
            if (adData.has("sponsored")) {
                try {
                    sponsored = (String) adData.get("sponsored");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return sponsored;
    }

    /**
     * Getter:  Title
     */

    public String getTitle() {
        String title = null;
        if (adData != null) {
            if (adData.has("title")) {
                try {
                    title = (String) adData.get("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return title;
    }

    /**
     * Getter: Video Url
     */
    public String getVastVideoTag() {
        // Reads the video key, with the same null and type rules as the other text getters.
        String videoTag = null;
        if (adData != null) {
            if (adData.has("video")) {
                try {
                    videoTag = (String) adData.get("video");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return videoTag;
    }

    /**
     * Runs the same visibility work as onScrollChanged, but without its paused check or its
     * exception catch. While adData holds onConfigChangehappened as true, tracking is skipped and
     * the key is removed one second later, so checks resume after that. The flag must be a
     * Boolean.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // True when the key is absent; otherwise it is the negated flag, so a stored false also
        // lets the check run.
        if(adData.has("onConfigChangehappened") ? !((Boolean) getAssetValue("onConfigChangehappened")) : true) {
            int visiblePercent = getVisiblePercent(adContainer);
            trackImpressionIfVisible(visiblePercent);
            if (mediaView != null) {
                updateVideoPlayback(visiblePercent, mediaView);
            }
        }else{
            Handler handler = new Handler();
            final NativeAd nativeAd = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Removing the key, rather than setting it to false, makes the has() test fail
                    // on later callbacks. Each skipped callback posts its own removal.
                    nativeAd.adData.remove("onConfigChangehappened");
                }
            }, 1000);
        }
    }

    /**
     * Skipped while the ad view reports paused. Otherwise it applies the same config-flag rule as
     * onLayoutChange. Any exception, such as a non-Boolean flag, is printed and dropped.
     */
    @Override
    public void onScrollChanged() {
        try {
            if(!adView.isPaused()) {
                if(adData.has("onConfigChangehappened") ? !((Boolean) getAssetValue("onConfigChangehappened")) : true) {
                    int visiblePercent = getVisiblePercent(adContainer);
                    trackImpressionIfVisible(visiblePercent);
                    if (mediaView != null) {
                        updateVideoPlayback(visiblePercent, mediaView);
                    }
                }else{
                    Handler handler = new Handler();
                    final NativeAd nativeAd = this;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nativeAd.adData.remove("onConfigChangehappened");
                        }
                    }, 1000);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Registers the scroll observer again and posts a fresh visibility check each time the
     * container is attached.
     */
    @Override
    public void onViewAttachedToWindow(View v) {
        registerScrollObserver(adContainer);
    }

    /**
     * Removes the scroll listener on detach so the old view tree stops calling this ad. A dead
     * observer's IllegalStateException is logged.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        ViewGroup vg = adContainer;

        try{
            vg.getViewTreeObserver().removeOnScrollChangedListener(this);
            Log.d(TAG, "Unregistered Observers");
        }catch(IllegalStateException e){
            e.printStackTrace();
            Log.d(TAG, e.getMessage()+" At unregisterObserver() of NativeAd");
        }

    }

    /**
     * Binds the ad to its views. A null adView makes it do nothing. The order is: store the views;
     * add the ad-choice button; show the ad and set up mediation or the media view and clicks;
     * then start visibility tracking. Fields set first are read by the callbacks registered later.
     */
    public void registerViewForInteraction(final VmaxAdView adView, RelativeLayout adContainer, View linecontainer, List<View> mClickableviews) {
        if (adView != null) {
            this.adView = adView;
            this.adContainer = adContainer;
            // hasAdChoiceUrl runs first and caches the action URL that the button's handler later
            // opens. Mediated ads get no button.
            if (hasAdChoiceUrl() && !isMediated) {
            	// The ids are resolved by name at runtime, so the host layout may supply its own
            	// button with that name. A found button is made visible and the layout with the
            	// other name is hidden.
            	adChoiceButton = (ImageView) adContainer.findViewById(context.getResources().getIdentifier("vmax_adchoice_action", "id", context.getPackageName()));
                if (adChoiceButton != null) {
                	adChoiceButton.setVisibility(View.VISIBLE);
                	LinearLayout adChoiceLayout = (LinearLayout) adContainer.findViewById(context.getResources().getIdentifier("vmax_adChoiceLayout", "id", context.getPackageName()));
                	if (adChoiceLayout != null) {
                		adChoiceLayout.setVisibility(View.GONE);
					}
                } else {
                    // When no such button exists, an ImageButton with padding 5 and a transparent
                    // background is added to the container's top-right corner.
                    adChoiceButton = new ImageButton(context);
                    adChoiceButton.setImageResource(R.drawable.vmax_adchoices);
                    adChoiceButton.setBackgroundColor(Color.TRANSPARENT);
                    adChoiceButton.setPadding(5, 5, 5, 5);
                    RelativeLayout.LayoutParams adChoiceLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adChoiceLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    adChoiceLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    adContainer.addView(adChoiceButton, adChoiceLayout);
                }
                if (adChoiceButton != null) {
					adChoiceButton.setOnClickListener(new View.OnClickListener() {
			
						@Override
						public void onClick(View v) {
							// The listener is notified even when no activity could open the action
							// URL.
							Uri uri = Uri.parse(adchoiceActionUrl);
							boolean canHandleIntent = IntentUtils.isIntentActivityAvailable(context, uri.toString());
							if (canHandleIntent) {
					
								Intent intent = new Intent("android.intent.action.VIEW", uri);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}

							if (adListener != null) {
								adListener.onAdLeftApplication(adView);
							}
						}
					});
				}
            }
            Log.i(TAG, "registerImpression from NativeAd");
            // Mediated ads pass the views to the mediation selector, which only setMediation
            // assigns.
            if (isMediated) {
                mediationSelector.handleMediationImpression(adContainer, linecontainer, mClickableviews);
                adView.isVMAXNATIVEAD = true;
                adView.showAd();
            }else{
                adView.isVMAXNATIVEAD = true;
                adView.showAd();
                // A media view from adData gets the resolved link and starts at once. Later
                // visibility checks then pause or resume it.
                if(adData != null && adData.has("mediaView")){
                    mediaView = (VmaxNativeMediaView) getMediaView();
                    mediaView.setLinkURL(resolveClickUrl());
                    mediaView.startVideo();
                }
                registerClickListeners(linecontainer, mClickableviews);
            }

            if(adContainer == null){
                Log.d(TAG, "Oops! requesting view group is null");
            }else if(!impressionFired || mediaView != null){
                int visiblePercent = getVisiblePercent(adContainer);
                trackImpressionIfVisible(visiblePercent);
                adContainer.addOnAttachStateChangeListener(this);
                if(adContainer.getWindowToken() != null){
                    registerScrollObserver(adContainer);
                }
            }

        }
    }

    /**
     * Method: to register the ad listener
     * @param adlistener
     */
    public void setAdListener(VmaxAdListener adlistener) {
        // Used only for onAdLeftApplication after clicks. Passing null turns those callbacks off.
        this.adListener = adlistener;
    }

    /**
     * Marks the ad as mediated and stores the selector that registration later uses for the
     * impression. It also sets the partner label from the mediation name.
     */
    public void setMediation(String mediationName, VmaxMediationSelector mediationSelector2) {
        this.mediationSelector = mediationSelector2;
        this.isMediated = true;
        this.mediationName = mediationName;
        if (this.mediationName != null) {
            // The substrings are tested in this order and the first match wins. A null name or no
            // match gives the default label.
            if (this.mediationName.indexOf("GooglePlayServicesNative") != -1) {
                this.nativeAdPartner = "admob";
            } else if (this.mediationName.indexOf("Inmobi") != -1) {
                this.nativeAdPartner = "inmobi";
            } else if (this.mediationName.indexOf("FaceBookNative") != -1) {
                this.nativeAdPartner = "facebook";
            } else {
                this.nativeAdPartner = "Vmax";
            }
        } else {
            this.nativeAdPartner = "Vmax";
        }
    }
}
