/*
 * Renders a native ad into a fixed-size infeed container and reports the outcome to a
 * NativeViewListener. setNativeAd builds a 320x50 dp container and hands it to attachNativeAd,
 * which picks a path by the ad's native type: register the container directly, fail after a delay
 * for carousel ads, or inflate the vmax_in_feed layout and fill it in registerAndShowFeed. That
 * last path binds text, queues icon and ad choice images in imageDownloads, applies per-partner
 * tweaks, adds the layout and registers click views before loading images. Callbacks read the
 * listener field when they fire and are skipped while it is null.
 */
package com.dorvero.android.ads.nativeHelper.Infeed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.NativeImageDownloadListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class VmaxNativeInfeed {
    ImageView bannerImage;
    LinearLayout elementContainer;
    LinearLayout adChoiceLayout;
    /**
     * Inflated vmax_in_feed layout, set in registerAndShowFeed; registerViews passes it to the ad
     * as both the container and the main view.
     */
    private RelativeLayout feedLayout;
    private TextView titleView;
    private ImageView iconImage;
    private Button ctaButton;
    private TextView sponsoredView;
    private TextView sourceView;
    private ImageView adChoiceIcon;
    private NativeAd nativeAd;
    private Context context;
    /**
     * Filled from the ad only on the inflation path, before registerAndShowFeed binds them to the
     * views.
     */
    private String adTitle = "";
    private String ctaText = "";
    private String adDescription = "";
    /**
     * Reset to false by attachNativeAd; while false, registerViews registers the CTA button as
     * clickable and not the banner image.
     */
    private boolean bannerMode = false;
    /**
     * Partner name read once in the constructor; registerAndShowFeed compares it against
     * "facebook", "inmobi" and "flurry" to choose partner-specific rendering.
     */
    private String adNetwork;
    private VmaxAdView adView;
    private RelativeLayout adContainer;
    /**
     * Wrap-content parameters created only on the inflation path and used when feedLayout is added
     * to adContainer.
     */
    private ViewGroup.LayoutParams layoutParams;
    private NativeViewListener listener;
    /**
     * Created lazily by queueImageDownload; whether it holds any entries decides if
     * registerAndShowFeed reports through the image loader or fails with "Insufficient element".
     */
    private HashSet<NativeImageDownload> imageDownloads;
    /**
     * Set when the InMobiNative class can be loaded; used to look up getPrimaryViewOfWidth by
     * reflection.
     */
    private Class inmobiNativeClass = null;
    private Object inmobiNativeObject = null;
    /**
     * True only when the InMobi class was found, which gates reading the partner ad object.
     */
    private boolean mediaViewAvailable;

    /**
     * Takes the context and partner name from its arguments, so a null adView or nativeAd throws
     * here.
     */
    public VmaxNativeInfeed(VmaxAdView adView, NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        this.context = adView.getContext();
        this.adNetwork = nativeAd.getAdPartnerName();
        this.adView = adView;
    }

    /**
     * Builds the list of clickable child views; the catch keeps a registration failure from
     * stopping the image loading that follows in registerAndShowFeed.
     */
    private void registerViews() {
        try {
            List<View> list = new ArrayList<>();
            if (ctaButton != null && (!bannerMode)) {
                list.add(ctaButton);
            }
            if ((bannerMode) && (bannerImage != null)) {
                list.add(bannerImage);
            }

            if (nativeAd != null)
                nativeAd.registerViewForInteraction(adView, feedLayout, feedLayout, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the rendering path from getNativeAdType; each path ends in a listener callback,
     * immediately, after a delay or after image loading.
     */
    private void attachNativeAd(RelativeLayout adContainer) {
        try {
            bannerMode = false;
            this.adContainer = adContainer;
            Utility.showInfoLog("vmax", "Inside attachNativeAd");
            // Clears views from an earlier attach so the container holds only this ad.
            if (this.adContainer.getChildCount() > 0)
                this.adContainer.removeAllViews();
            String nativeCallAction = null;
            if (nativeAd != null && nativeAd.getNativeAdType() != null) {
                nativeCallAction = nativeAd.getNativeAdType();
            }
            // For these two types the whole container is registered with no inflated layout, and
            // success is reported one second later through a Handler bound to the calling thread's
            // looper.
            if (nativeCallAction != null && (nativeCallAction.equals("APP_INSTALL_AD") || nativeCallAction.equals("CONTENT_AD"))) {
                this.adContainer.setTag("Infeed");
                nativeAd.registerViewForInteraction(adView, this.adContainer, this.adContainer, null);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                listener.onAttachSuccess(VmaxNativeInfeed.this.adContainer);
                            }
                         }
                            catch (Exception e){}
                    }
                }, 1000L);
            } else if (nativeCallAction != null && (nativeCallAction.equals("Inmobi Carousel"))) {
                // Carousel ads cannot be shown in this container, so after one second the ad is
                // unregistered and the failure is reported.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (nativeAd != null) nativeAd.unregisterView(adView);
                            if (listener != null)
                                listener.onAttachFailed("Cannot Render Inmobi carousel Ads in Vmax Infeed Container(320x80)");
                         }
                            catch (Exception e){}
                    }
                }, 1000L);


            } else {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // If nativeAd is null this path is reached with no type, and the call throws into
                // the catch below, which reports onAttachFailed.
                adTitle = nativeAd.getTitle();
                ctaText = nativeAd.getCtaText();
                adDescription = nativeAd.getDescription();

                // The layout is looked up by name in the host app's package; an unknown name gives
                // id 0, and inflate then throws into the catch.
                RelativeLayout view = (RelativeLayout) inflater.inflate(
                        context.getResources().getIdentifier("vmax_in_feed", "layout", context.getPackageName()),
                        null, false);
                registerAndShowFeed(view);
            }
        } catch (Exception e) {
            Utility.showInfoLog("vmax", "Inside attachNativeAd Exception: " + e);
            e.printStackTrace();
            if (nativeAd != null) nativeAd.unregisterView(adView);
            if (listener != null) listener.onAttachFailed(e.getMessage());
        }
    }

    /**
     * Records the URL, target view and requested size, for example 48x48 for the icon or 15x15 for
     * the ad choice icon; nothing downloads until ImageLoader runs.
     */
    private void queueImageDownload(String imageUrl, ImageView imageView, int width, int height) {
        if (imageDownloads == null) imageDownloads = new HashSet<>();
        imageDownloads.add(new NativeImageDownload(imageUrl, imageView, width, height));
    }

    /**
     * Binds ad content into the inflated layout, attaches it to adContainer, registers clicks,
     * then reports success or failure once the queued images finish loading.
     */
    private void registerAndShowFeed(RelativeLayout gridView) {
        try {
            Utility.showInfoLog("vmax", "Inside registerAndShowNewsFeed");
            TextView desView;
            this.feedLayout = gridView;

            // Views are found by resource name; a missing id yields null, and the title,
            // description, ad choice and CTA views are used without null checks, so a layout
            // lacking them ends in onAttachFailed through the catch.
            desView = (TextView) feedLayout.findViewById(context.getResources().getIdentifier("vmax_tv_desc", "id", context.getPackageName()));
            titleView = (TextView) feedLayout.findViewById(context.getResources().getIdentifier("vmax_tv_title", "id", context.getPackageName()));
            iconImage = (ImageView) feedLayout.findViewById(context.getResources().getIdentifier("vmax_iv_icon", "id", context.getPackageName()));
            adChoiceIcon = (ImageView) feedLayout.findViewById(context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));
            adChoiceLayout = (LinearLayout) feedLayout.findViewById(context.getResources().getIdentifier("vmax_adChoiceLayout", "id", context.getPackageName()));
            sponsoredView = (TextView) feedLayout.findViewById(context.getResources().getIdentifier("vmax_sponsored", "id", context.getPackageName()));
            sourceView = (TextView) feedLayout.findViewById(context.getResources().getIdentifier("adSource", "id", context.getPackageName()));
            bannerImage = (ImageView) feedLayout.findViewById(context.getResources().getIdentifier("recoverBannerImage", "id", context.getPackageName()));
            elementContainer = (LinearLayout) feedLayout.findViewById(context.getResources().getIdentifier("infeedElementContainer", "id", context.getPackageName()));

            adChoiceIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the ad choice URL when the icon is tapped, either in a custom tab or
                    // through a plain intent.
                    String url = nativeAd.getAdChoiceUrl();
                    Uri uri = Uri.parse(url);
                    boolean isCustomTabOpened = false;
                    // The helper returns either a plain Intent or a CustomTabsIntent; the
                    // instanceof check picks which launch path is used.
                    Object options = Utility.handleChromeandExternalClick(context);
                    Intent intent;
                    CustomTabsIntent customTabsIntent;
                    if (options != null && options instanceof Intent) {
                        intent = (Intent) options;
                        isCustomTabOpened = false;
                    } else {
                        customTabsIntent = (CustomTabsIntent) options;
                        intent = customTabsIntent.intent;
                        isCustomTabOpened = true;
                    }
                    // The URL is set on the intent in both cases; for a custom tab, launchUrl sets
                    // it again when opening.
                    intent.setData(Uri.parse(uri.toString()));
                    if (isCustomTabOpened) {
                        ((CustomTabsIntent) options).launchUrl(context, Uri.parse(uri.toString()));
                    } else {
                        context.startActivity(intent);
                    }
                }
            });

            ctaButton = (Button) feedLayout.findViewById(context.getResources().getIdentifier("vmax_cta", "id", context.getPackageName()));

            titleView.setText(adTitle);
            desView.setText(adDescription);
            // A null or empty CTA text hides the button entirely instead of showing an empty one.
            if (ctaText != null && (!TextUtils.isEmpty(ctaText))) {
                ctaButton.setText(ctaText);
            } else {
                ctaButton.setVisibility(View.GONE);
            }
            // The icon is queued only with a non-empty URL; without it, and without an ad choice
            // image, the set stays empty and the attach fails.
            if (nativeAd.getIcon() != null && nativeAd.getIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getIcon().getUrl())) {
                queueImageDownload(nativeAd.getIcon().getUrl(), iconImage, 48, 48);
            }

            // For this partner the ad choice image is shown, the sponsored label is hidden but
            // keeps its space, and the source label is removed from layout.
            if (adNetwork.equals("facebook")) {
                if (nativeAd.getAdChoiceIcon() != null && nativeAd.getAdChoiceIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIcon().getUrl())) {
                    queueImageDownload(nativeAd.getAdChoiceIcon().getUrl(), adChoiceIcon, 15, 15);
                    adChoiceIcon.setVisibility(View.VISIBLE);
                }
                if (sponsoredView != null) sponsoredView.setVisibility(View.INVISIBLE);
                if (sourceView != null) sourceView.setVisibility(View.GONE);

            } else if (adNetwork.equals("inmobi")) {

                // Checks by reflection that the InMobi class can be loaded before touching its
                // object.
                try {
                    inmobiNativeClass = Class
                            .forName("com.inmobi.ads.InMobiNative");
                    mediaViewAvailable = true;
                } catch (Exception e) {
                    Utility.showInfoLog("vmax", "VmaxNativeContentStream check mediaview class exception: " + e.getMessage());
                    mediaViewAvailable = false;
                    inmobiNativeClass = null;
                }
                try {
                    if (mediaViewAvailable) {
                        inmobiNativeObject = nativeAd.getNativeAdObject();
                    } else {
                        inmobiNativeObject = null;
                    }
                } catch (Exception e) {
                    inmobiNativeObject = null;
                }
                // If the class was not found, inmobiNativeClass is null, the lookup throws, and
                // the catch leaves adChoiceLayout unchanged.
                try {
                    // InMobi's primary view is fetched by reflection and shown in the ad choice layout
                    @SuppressWarnings("unchecked")
                    Method method = inmobiNativeClass.getDeclaredMethod("getPrimaryViewOfWidth", new Class[]{Context.class, View.class, ViewGroup.class, int.class});
                    // Requests the primary view at width 25 and places it in adChoiceLayout.
                    View mediaview = (View) (method.invoke(inmobiNativeObject, context, feedLayout, adChoiceLayout, 25));
                    Utility.showInfoLog("vmax", "Inmobi media view to layout");
                    // A view can have only one parent, so it is detached first; adding it while
                    // still attached would throw.
                    if (mediaview.getParent() != null) {
                        ViewGroup parent = (ViewGroup) mediaview.getParent();
                        parent.removeView(mediaview);
                    }
                    adChoiceLayout.removeAllViews();
                    adChoiceLayout.addView(mediaview);
                    adChoiceLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (adNetwork.equals("flurry")) {
                // Same ad choice handling as above, with the source label shown when the ad
                // supplies a source.
                if (nativeAd.getAdChoiceIcon() != null && nativeAd.getAdChoiceIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIcon().getUrl())) {
                    queueImageDownload(nativeAd.getAdChoiceIcon().getUrl(), adChoiceIcon, 15, 15);
                    adChoiceIcon.setVisibility(View.VISIBLE);
                }
                if (sourceView != null && nativeAd.getSource() != null) {
                    sourceView.setVisibility(View.VISIBLE);
                    sourceView.setText(nativeAd.getSource());
                }
                if (sponsoredView != null) sponsoredView.setVisibility(View.INVISIBLE);
            } else {
                // Default partners show the sponsored label and drop the source label.
                if (sponsoredView != null)
                    sponsoredView.setVisibility(View.VISIBLE);
                if (sourceView != null)
                    sourceView.setVisibility(View.GONE);

                // Posted so the fixed 223x24 dp title size is applied after the view is attached,
                // not during this setup pass.
                titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.convertDpToPixel(223), Utility.convertDpToPixel(24));
                        titleView.setLayoutParams(params);
                    }
                });
            }
            // The layout is attached before registerViews so the registered views are part of the
            // container.
            adContainer.addView(feedLayout, layoutParams);

            registerViews();

            //handling error cases here
            if (imageDownloads != null && imageDownloads.size() != 0) {
                // Success is reported only through the loader: onTaskDone calls onAttachSuccess
                // and onTaskError calls onAttachFailed.
                ImageLoader imageLoader = new ImageLoader(imageDownloads);
                imageLoader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                    @Override
                    public void onTaskDone() {
                        if (listener != null)
                            listener.onAttachSuccess(adContainer);
                    }

                    @Override
                    public void onTaskError() {
                        if (listener != null)
                            listener.onAttachFailed("Native ad rendition error");
                    }
                });
                imageLoader.execute();
            } else {
                // Text alone is not enough; with no queued images the attach is reported as
                // failed.
                if (listener != null)
                    listener.onAttachFailed("Insufficient element for Native Ad");
            }
        } catch (Exception e) {
            Utility.showInfoLog("vmax", "Inside registerAndShowNewsFeed Exception: " + e);
            e.printStackTrace();
            // Any exception unregisters the ad before reporting, so it is not left registered with
            // the VmaxAdView.
            if (nativeAd != null) nativeAd.unregisterView(adView);
            if (listener != null) listener.onAttachFailed(e.getMessage());
        }
    }

    /**
     * Entry point that creates a new 320x50 dp container on each call and starts the attach; the
     * outcome arrives only through the listener.
     */
    public void setNativeAd() {
        try {
            ViewGroup.LayoutParams lvv = new ViewGroup.LayoutParams(Utility.convertDpToPixel(320), Utility.convertDpToPixel(50));
            RelativeLayout adContainer = new RelativeLayout(context);
            adContainer.setLayoutParams(lvv);
            this.attachNativeAd(adContainer);
        } catch (Exception e) {
            e.printStackTrace();
            if (nativeAd != null) nativeAd.unregisterView(adView);
            if (listener != null) listener.onAttachFailed(e.getMessage());
        }
    }

    /**
     * Should be set before setNativeAd so results reported synchronously are not skipped.
     */
    public void setNativeViewListener(NativeViewListener nativeViewlistener) {
        this.listener = nativeViewlistener;
    }
}
