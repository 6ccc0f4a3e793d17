/*
 * Turns one NativeAdData into a content-stream ad view inside a new 300x250 dp RelativeLayout and
 * reports the outcome to a NativeViewListener. The constructor checks by reflection which optional
 * ad SDK classes are present. setNativeAd builds the container and hands it to attachNativeAd,
 * which picks a path by the ad's native type: carousel and app-install/content ads register the
 * container directly, and any other type inflates a layout that bindViews fills with text, a
 * network-specific media view or images, and click registration. Success is reported only after
 * the queued image downloads finish (or after a fixed delay for app-install/content ads), so a
 * listener must be set before setNativeAd to get callbacks that fire during that call.
 */
package com.dorvero.android.ads.nativeHelper.ContentStream;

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
import com.dorvero.android.ads.api.NativeAdData;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.NativeImageDownloadListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Fields are shared state between steps: attachNativeAd fetches texts, media objects and
 * containerParams, and bindViews reads them afterwards in the same call chain.
 */
public class VmaxNativeContentStream {

    private VmaxAdView adView;
    private NativeAdData nativeAd;
    private Context context;
    private NativeViewListener listener;
    /**
     * Both flags are set once in the constructor, from whether Class.forName found the class, and
     * decide whether attachNativeAd asks the ad for the matching media object at all.
     */
    private boolean hasMediaViewClass;
    private boolean hasInmobiClass;

    /**
     * Held as Object because its class may not be on the classpath; it is cast to View only inside
     * the facebook branch of bindViews.
     */
    private Object mediaView;
    private Object inmobiMediaView;
    private VmaxNativeMediaView vmaxMediaView;
    /**
     * mediaViewClass is the reflection handle used to look up setAutoplay, and mediaViewInstance
     * is the object built in the constructor on which that method is invoked.
     */
    private Class mediaViewClass;
    private Object mediaViewInstance;
    private Class inmobiClass;

    private String adNetwork;
    private RelativeLayout contentLayout;

    private TextView titleView, sourceView;
    private ImageView iconView, largeImageView, adChoiceView;
    private TextView sponsoredView;
    private Button ctaButton;
    private RelativeLayout mediaContainer;
    /**
     * The empty defaults are overwritten in attachNativeAd by the ad's getters, which may return
     * null; the CTA and description checks in this code handle that.
     */
    private String titleText = "", ctaText = "", descriptionText = "";



    /**
     * Created lazily by addImageDownload and handed to ImageLoader in one batch; a null or empty
     * set means nothing is downloaded and the attach counts as having no images.
     */
    private HashSet<NativeImageDownload> imageDownloads;
    private RelativeLayout adContainer;
    /**
     * Set to WRAP_CONTENT in the default path of attachNativeAd and used in bindViews when
     * contentLayout is added to the container.
     */
    private ViewGroup.LayoutParams containerParams;

    /**
     * Only the CTA button is passed as a clickable view, with contentLayout as both the ad view
     * and the layout; any exception is only printed, so a failed registration does not stop the
     * attach from going on to report success.
     */
    private void registerViews(){
        try {
            List<View> clickableViews = new ArrayList<View>();
            if(ctaButton != null){
                clickableViews.add(ctaButton);
            }
            if(nativeAd != null){
                nativeAd.registerViewForInteraction(adView, contentLayout, contentLayout, clickableViews);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Entry point for one attach; every exception in the branches below is caught at the end,
     * reported to the ad via reportAttachError and passed to the listener as onAttachFailed with
     * the exception message.
     */
    private void attachNativeAd(RelativeLayout container) {
        try {
            adContainer = container;
            Utility.showInfoLog("vmax","Inside attachNativeAd");
            // Removes views from an earlier attach so the container holds only this ad.
            if (adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
            }
            String nativeCreativeType = null;
            if(nativeAd != null && nativeAd.getNativeAdType() != null){
                nativeCreativeType = nativeAd.getNativeAdType();
            }
            // Carousel ads render themselves: the container is resized to wrap content (this local
            // containerParams hides the field) and registered whole, with no layout inflated and
            // no text bound.
            if(nativeCreativeType != null && nativeCreativeType.equals("Inmobi Carousel")){
                Utility.showInfoLog("vmax","Attach Inmobi Carousel");
                ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                adContainer.setLayoutParams(containerParams);
                nativeAd.registerViewForInteraction(adView, adContainer, adContainer, null);
                // Success waits for any downloads already queued; with none queued, success is
                // reported straight away.
                if (imageDownloads != null && imageDownloads.size() != 0) {
                    ImageLoader nativeImageDownload = new ImageLoader(imageDownloads);
                    nativeImageDownload.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                        @Override
                        public void onTaskDone() {
                            if (listener != null) {
                                listener.onAttachSuccess(adContainer);
                            }
                        }

                        @Override
                        public void onTaskError() {
                            if (listener != null) {
                                listener.onAttachFailed("Native ad rendition error");
                            }
                        }
                    });
                    nativeImageDownload.execute();
                }else if(listener != null){
                    listener.onAttachSuccess(adContainer);
                }
            }else if(nativeCreativeType != null && (nativeCreativeType.equals("APP_INSTALL_AD") || nativeCreativeType.equals("CONTENT_AD"))){
                adContainer.setTag("ContentStream");
                nativeAd.registerViewForInteraction(adView, adContainer, adContainer, null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(listener != null) listener.onAttachSuccess(adContainer);
                        }catch (Exception e){
                        }
                    }
                },1000);
            } else {
                // Default path: the inflated layout is added later with these WRAP_CONTENT params
                // inside the fixed-size container.
                containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // initialize inflater
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // fetch fields
                titleText = nativeAd.getTitle();
                ctaText = nativeAd.getCtaText();
                descriptionText = nativeAd.getDescription();
                // An empty or null main description falls back to the secondary one, which may
                // itself be null.
                if (descriptionText == null || (descriptionText != null && descriptionText.equals(""))) {
                    Utility.showInfoLog("vmax","get second desc");
                    descriptionText = nativeAd.getSecondaryDescription();
                }
                // The Facebook media view is requested only when its class exists; a throwing
                // getter leaves mediaView null, so bindViews falls through to the image branches.
                if (hasMediaViewClass) {
                    try {
                        mediaView = nativeAd.getMediaView();
                    } catch (Exception e) {
                        mediaView = null;
                    }
                } else {
                    mediaView = null;
                }
                if (hasInmobiClass) {
                    try {
                        inmobiMediaView = nativeAd.getInmobiNativeAd();
                    } catch (Exception e) {
                        inmobiMediaView = null;
                    }
                } else {
                    inmobiMediaView = null;
                }
                // For the "Vmax" network the same getter's result is cast to VmaxNativeMediaView
                // and kept separately for bindViews.
                if(adNetwork != null && adNetwork.equals("Vmax")) {
                    if (nativeAd.getMediaView() != null) {
                        vmaxMediaView = (VmaxNativeMediaView) nativeAd.getMediaView();
                    }
                }

                // The layout is looked up by name at run time; if the host app lacks it,
                // getIdentifier returns 0, inflate throws, and the catch below reports the attach
                // failure.
                contentLayout = (RelativeLayout)inflater.inflate(context.getResources().getIdentifier("vmax_content_stream", "layout", context.getPackageName()), null);
                bindViews(contentLayout);
            }
        }catch (Exception e){
            e.printStackTrace();
            if(nativeAd != null){
                nativeAd.reportAttachError(adView);
            }
            if(listener != null) listener.onAttachFailed(e.getMessage());
        }
    }

    /**
     * Queues one image to load into a view at a fixed size; the callers use 48x48 for the icon,
     * 320x200 for the large or cover image and 15x15 for the ad-choice icon.
     */
    private void addImageDownload(String url, ImageView imageView, int width, int height){
        if(imageDownloads == null){
            imageDownloads = new HashSet<NativeImageDownload>();
        }
        imageDownloads.add(new NativeImageDownload(url, imageView, width, height));
    }

    /**
     * Fills the inflated layout, picks one media source, adds the layout to adContainer, registers
     * clicks and starts the downloads; every failure ends in the outer catch and an onAttachFailed
     * callback.
     */
    private void bindViews(RelativeLayout contentLayout){
        try {
            this.contentLayout = contentLayout;
            // Each id is resolved by name in the host package; a missing id gives a null view, and
            // the title, CTA, description and ad-choice views are used without null checks, so a
            // missing one ends in the outer catch.
            titleView = (TextView)contentLayout.findViewById(context.getResources().getIdentifier("vmax_tv_title_cs", "id", context.getPackageName()));
            iconView = (ImageView) contentLayout.findViewById(context.getResources().getIdentifier("vmax_iv_icon_cs", "id", context.getPackageName()));
            ctaButton = (Button)contentLayout.findViewById(context.getResources().getIdentifier("vmax_cta_cs", "id", context.getPackageName()));
            largeImageView = (ImageView) contentLayout.findViewById(context.getResources().getIdentifier("vmax_iv_largeimg_cs", "id", context.getPackageName()));
            adChoiceView = (ImageView) contentLayout.findViewById(context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));
            sponsoredView = (TextView)contentLayout.findViewById(context.getResources().getIdentifier("vmax_sponsored", "id", context.getPackageName()));
            sourceView = (TextView)contentLayout.findViewById(context.getResources().getIdentifier("adSource", "id", context.getPackageName()));

            // The helper returns either a plain Intent, which is started as an activity, or a
            // CustomTabsIntent, whose launchUrl opens the ad-choice URL in a custom tab.
            adChoiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(nativeAd.getAdChoiceUrl());
                    Object customTabsIntent = Utility.handleChromeandExternalClick(context);
                    Intent intent;
                    boolean customTab = false;
                    if(customTabsIntent != null && customTabsIntent instanceof Intent){
                        intent = (Intent)customTabsIntent;
                        customTab = false;
                    }else{
                        CustomTabsIntent cti = (CustomTabsIntent) customTabsIntent;
                        intent = cti.intent;
                        customTab = true;
                    }
                    intent.setData(Uri.parse(uri.toString()));
                    if (customTab){
                        ((CustomTabsIntent)customTabsIntent).launchUrl(context, Uri.parse(uri.toString()));
                    } else{
                        context.startActivity(intent);
                    }
                }
            });

            mediaContainer = (RelativeLayout)contentLayout.findViewById(context.getResources().getIdentifier("fb_media_view", "id", context.getPackageName()));
            TextView descriptionView = (TextView)contentLayout.findViewById(context.getResources().getIdentifier("vmax_tv_desc_cs", "id", context.getPackageName()));

            titleView.setText(titleText);
            // With no CTA text the button is hidden rather than shown empty.
            if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                ctaButton.setText(ctaText);
            } else {
                ctaButton.setVisibility(View.GONE);
            }

            descriptionView.setText(descriptionText);
            // The icon is queued only when its view exists and the URL is non-empty.
            if(iconView != null && nativeAd.getIcon() != null && nativeAd.getIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getIcon().getUrl()))
            addImageDownload(nativeAd.getIcon().getUrl(), iconView, 48, 48);

            // Exactly one media source is used, tried in this order: Facebook media view, InMobi
            // primary view, Flurry media view, Vmax media view, large image, cover image; if none
            // applies, the last branch handles the gap.
            if (mediaView != null && mediaContainer != null && adNetwork != null && adNetwork.equals("facebook")) {
                Utility.showInfoLog("vmax","add fb media view to layout");
                try{
                    View FBmediaview = (View)mediaView;
                    Utility.showInfoLog("vmax","add fb media view to layout");
                    // A View can have only one parent, so it is detached first; addView would
                    // throw IllegalStateException otherwise.
                    if(FBmediaview.getParent() != null){
                        ((ViewGroup)FBmediaview.getParent()).removeView(FBmediaview);
                    }
                    mediaContainer.removeAllViews();
                    mediaContainer.addView((RelativeLayout)mediaView);

                    // autoplay is enabled through reflection since the Facebook SDK is optional
                    Class[] paramString = new Class[1];
                    paramString[0] = Boolean.TYPE;
                    Method setAutoPlay = mediaViewClass.getDeclaredMethod("setAutoplay", paramString);
                    setAutoPlay.invoke(mediaViewInstance, true);
                    mediaContainer.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if(inmobiMediaView != null && mediaContainer != null && adNetwork != null && adNetwork.equals("inmobi")){
                Utility.showInfoLog("vmax","add fb media view to layout");
                try{
                    // Calls getPrimaryViewOfWidth(Context, View, ViewGroup, int) on the InMobi
                    // object with a 300 dp width in pixels, and adds the returned view to the
                    // media container.
                    Class[] paramString = new Class[4];
                    paramString[0] = Context.class;
                    paramString[1] = View.class;
                    paramString[2] = ViewGroup.class;
                    paramString[3] = Integer.TYPE;
                    Method setAutoPlay = inmobiClass.getDeclaredMethod("getPrimaryViewOfWidth", paramString);
                    View inmobiview = (View)setAutoPlay.invoke(inmobiMediaView, context, contentLayout, mediaContainer, Utility.convertDpToPixel(300));

                    Utility.showInfoLog("vmax","Inmobi media view to layout");
                    if(inmobiview.getParent() != null){
                        ((ViewGroup)inmobiview.getParent()).removeView(inmobiview);
                    }
                    mediaContainer.removeAllViews();
                    mediaContainer.addView(inmobiview);
                    mediaContainer.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if(adNetwork != null && adNetwork.equals("flurry") && nativeAd.getMediaView() != null){
                Utility.showInfoLog("vmax","add flurry media view to layout");
                try{
                    View flurryMediaView = (View)nativeAd.getMediaView();
                    if(flurryMediaView.getParent() != null){
                        ((ViewGroup)flurryMediaView.getParent()).removeView(flurryMediaView);
                    }
                    mediaContainer.removeAllViews();
                    mediaContainer.addView(flurryMediaView);
                    mediaContainer.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if(vmaxMediaView != null && mediaContainer != null && adNetwork != null && adNetwork.equals("Vmax")){
                Utility.showInfoLog("vmax","add vmax media view to layout");
                try{
                    View vmaxMediaView_ = (View)vmaxMediaView;
                    if(vmaxMediaView_.getParent() != null){
                        ((ViewGroup)vmaxMediaView_.getParent()).removeView(vmaxMediaView_);
                    }
                    mediaContainer.removeAllViews();
                    mediaContainer.addView(vmaxMediaView);
                    mediaContainer.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if(nativeAd.getLargeImage() != null && nativeAd.getLargeImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getLargeImage().getUrl())){
                addImageDownload(nativeAd.getLargeImage().getUrl(), largeImageView, 320, 200);
                largeImageView.setVisibility(View.VISIBLE);
            }else if(mediaView == null && nativeAd.getCoverImage() != null && nativeAd.getCoverImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getCoverImage().getUrl())){
                addImageDownload(nativeAd.getCoverImage().getUrl(), largeImageView, 320, 200);
                largeImageView.setVisibility(View.VISIBLE);
            }else{
                // With a listener, the failure is reported and binding stops before the layout is
                // added; without one, an empty large image view is shown and binding goes on.
                if(listener != null){
                    listener.onAttachFailed("Insufficient elements for Native Ad");
                    return;
                }
                largeImageView.setVisibility(View.VISIBLE);
            }

            // Per-network decoration: facebook and flurry show the ad-choice icon and hide the
            // sponsored label, flurry also shows its source text, and any other network shows the
            // sponsored label and narrows the title.
            if(adNetwork.equals("facebook")){
                if(adChoiceView != null && nativeAd.getAdChoiceIcon() != null && nativeAd.getAdChoiceIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIcon().getUrl())) {
                    addImageDownload(nativeAd.getAdChoiceIcon().getUrl(), adChoiceView, 15, 15);
                    adChoiceView.setVisibility(View.VISIBLE);
                }
                if(sponsoredView != null) sponsoredView.setVisibility(View.INVISIBLE);
                if(sourceView != null) sourceView.setVisibility(View.GONE);
            }else if(adNetwork.equals("flurry")){
                if(adChoiceView != null && nativeAd.getAdChoiceIcon() != null && nativeAd.getAdChoiceIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIcon().getUrl())) {
                    addImageDownload(nativeAd.getAdChoiceIcon().getUrl(), adChoiceView, 15, 15);
                    adChoiceView.setVisibility(View.VISIBLE);
                }
                if(sourceView != null && nativeAd.getSource() != null){
                    sourceView.setVisibility(View.VISIBLE);
                    sourceView.setText(nativeAd.getSource());
                }
                if(sponsoredView != null)  sponsoredView.setVisibility(View.INVISIBLE);
            }else{
                if(sponsoredView != null)  sponsoredView.setVisibility(View.VISIBLE);
                if(sourceView != null) sourceView.setVisibility(View.GONE);
                // Posted to run after the current layout pass, setting the title to 233 dp wide
                // with wrapped height.
                titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(Utility.convertDpToPixel(233), ViewGroup.LayoutParams.WRAP_CONTENT);
                        titleView.setLayoutParams(layoutParams1);
                    }
                });
            }
            // The layout is attached before registration, so the registered contentLayout is
            // already inside adContainer.
            adContainer.addView(contentLayout, containerParams);
            registerViews();

            // Success depends on downloads: for example, a facebook ad with a media view but no
            // icon or ad-choice URL queues nothing and is reported as failed with "Insufficient
            // elements for Native Ad".
            if (imageDownloads != null && imageDownloads.size() != 0) {
                ImageLoader nativeImageDownload = new ImageLoader(imageDownloads);
                nativeImageDownload.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                    @Override
                    public void onTaskDone() {
                        if(listener != null){
                            listener.onAttachSuccess(adContainer);
                        }
                    }

                    @Override
                    public void onTaskError() {
                        if(listener != null){
                            listener.onAttachFailed("Native ad rendition error");
                        }
                    }
                });
                nativeImageDownload.execute();
            }else if(listener != null){
                listener.onAttachFailed("Insufficient elements for Native Ad");
            }
        }catch (Exception e){
            if(nativeAd != null){
                nativeAd.reportAttachError(adView);
            }
            if(listener != null) listener.onAttachFailed(e.getMessage());
        }
    }

    /**
     * Takes the context from adView and the network name from the ad, then probes the optional
     * SDKs; a missing class only logs and clears its flag, so construction itself does not fail on
     * that.
     */
    public VmaxNativeContentStream(VmaxAdView adView, NativeAdData nativeAd){
        this.nativeAd = nativeAd;
        this.context = adView.getContext();
        this.adNetwork = nativeAd.getAdNetwork();

        this.adView = adView;
        mediaViewClass = null;
        mediaViewInstance = null;
        mediaView = null;
        inmobiMediaView = null;
        vmaxMediaView = null;

        try{
            mediaViewClass = Class.forName("com.facebook.ads.MediaView");
            // A Facebook MediaView is built with the context right away; the later setAutoplay
            // call is made on this instance.
            mediaViewInstance = mediaViewClass.getConstructor(Context.class).newInstance(context);
            hasMediaViewClass = true;
        }catch (Exception e){
            Utility.showInfoLog("vmax", "VmaxNativeContentStream check mediaview class exception: " + e.getMessage());
            hasMediaViewClass = false;
            mediaViewClass = null;
            mediaViewInstance = null;
        }

        try{
            inmobiClass = Class.forName("com.inmobi.ads.InMobiNative");
            hasInmobiClass = true;
        }catch (Exception e){
            Utility.showInfoLog("vmax", "VmaxNativeContentStream check mediaview class exception: " + e.getMessage());
            hasInmobiClass = false;
            inmobiClass = null;
        }
    }

    /**
     * Each call creates a new 300x250 dp container, so the listener receives a different container
     * every time.
     */
    public void setNativeAd(){
        try {
            ViewGroup.LayoutParams adcontainerparams = new ViewGroup.LayoutParams(Utility.convertDpToPixel(300), Utility.convertDpToPixel(250));
            RelativeLayout adContainer = new RelativeLayout(context);
            adContainer.setLayoutParams(adcontainerparams);
            attachNativeAd(adContainer);
        }catch (Exception e){
            e.printStackTrace();
            if(nativeAd != null){
                nativeAd.reportAttachError(adView);
            }
            if(listener != null) listener.onAttachFailed(e.getMessage());
        }
    }

    /**
     * Stored as is and read whenever a callback fires; null means results are dropped, and in
     * bindViews it also changes the no-media case as noted there.
     */
    public void setNativeViewListener(NativeViewListener nativeViewListener) {
        listener = nativeViewListener;
    }
}
