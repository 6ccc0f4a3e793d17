/*
 * Builds a tile-shaped native ad view for one ad and reports the outcome to a listener.
 * setNativeAd creates a sized RelativeLayout container, then renderAd branches on the ad's partner
 * name and on which image assets carry a non-empty URL. It inflates a layout looked up by resource
 * name, fills in the title and call-to-action, and either places the ad's own media view or queues
 * image downloads. Queued downloads collect in a shared set that an ImageLoader runs; its
 * callbacks report onAttachSuccess or onAttachFailed. Each listener call is guarded by a null
 * check, so the listener must be set before setNativeAd or nothing is reported.
 */
package com.dorvero.android.ads.nativeHelper.Tile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.NativeImageDownloadListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One instance holds the state of one render. tileView, mainImage, mediaView and the download set
 * are filled in during renderAd and never reset, so calling setNativeAd again adds to the same
 * download set.
 */
public class VmaxNativeTile
{
    /**
     * Taken from the ad view in the constructor. It is used for resource lookups, inflation and
     * starting activities, and for express widths it is cast to an Activity.
     */
    private Context context;
    private View tileView = null;
    /**
     * Created lazily by queueImageDownload, so it stays null when nothing was queued. Every
     * consumer checks for both null and size zero before building an ImageLoader.
     */
    private HashSet<NativeImageDownload> imageDownloads;
    /**
     * mainImage must be assigned before handleImageSelection runs, because that method queues its
     * download into this field.
     */
    private ImageView mainImage, iconImage;
    private NativeAd nativeAd;
    private NativeViewListener listener;
    private VmaxAdView adView;
    /**
     * Only the "Vmax" branch assigns this field. Its null-or-not state there decides whether
     * success waits for image downloads or is reported at once.
     */
    private VmaxNativeMediaView mediaView;
    /**
     * Created fresh in setNativeAd. renderAd adds the inflated tile into it, so renderAd depends
     * on setNativeAd having run first.
     */
    private RelativeLayout tileContainer;


    /**
     * adview must be non-null, because its context is read here straight away.
     */
    public VmaxNativeTile(VmaxAdView adview, NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        this.context = adview.getContext();
        this.adView = adview;
    }


    /**
     * Starts from 300dp in pixels and changes it only when the ad type is exactly "EXPRESS_AD", a
     * case-sensitive match. A nativeAdWidth of 1 selects the device's full pixel width. Any other
     * value is treated as dp; for example, 320 becomes convertDpToPixel(320).
     */
    private int computeAdWidth() {
        int width = Utility.convertDpToPixel(300);
        if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equals("EXPRESS_AD")) {
            if (adView != null && adView.nativeAdWidth == 1) {
                DisplayMetrics metrics = new DisplayMetrics();
                // The context may be wrapped in a MutableContextWrapper, so it is unwrapped first.
                // The base context must be an Activity, otherwise the cast below throws
                // ClassCastException.
                Context baseContext = context instanceof MutableContextWrapper
                        ? ((MutableContextWrapper) context).getBaseContext() : context;
                Activity activity = (Activity) baseContext;
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int deviceWidth = metrics.widthPixels;
                width = deviceWidth;
            } else if (adView != null) {
                width = Utility.convertDpToPixel(adView.nativeAdWidth);
            }
        }
        return width;
    }


    /**
     * Only records the request; nothing is fetched until renderAd builds an ImageLoader from the
     * whole set. The width and height are passed to the download as given, for example 320x200 for
     * main images and 15x15 for the AdChoices icon.
     */
    private void queueImageDownload(String url, ImageView imageView, int width, int height) {
        if (imageDownloads == null) {
            imageDownloads = new HashSet<NativeImageDownload>();
        }
        imageDownloads.add(new NativeImageDownload(url, imageView, width, height));
    }


    /**
     * Mirrors computeAdWidth: the default is 300dp, and it is changed only for an exact
     * "EXPRESS_AD" type. A nativeAdHeight of 2 yields WRAP_CONTENT rather than a pixel count, and
     * any other value is treated as dp.
     */
    private int computeAdHeight() {
        int height = Utility.convertDpToPixel(300);
        if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equals("EXPRESS_AD")) {
            if (adView != null && adView.nativeAdHeight == 2) {
                height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            } else if (adView != null) {
                height = Utility.convertDpToPixel(adView.nativeAdHeight);
            }
        }
        return height;
    }


    /**
     * Dispatches on the partner name returned by the ad. Each branch builds a view, calls
     * registerViewForInteraction on the ad and starts a listener report. A name that matches no
     * branch reports attach failure.
     */
    private void renderAd() {
        String tag1 = "vmax";
        List<View> viewlist = null;
        Log.d("vmax", "Tile : Adpartner= " + nativeAd.getAdPartnerName());
        // Picks the first usable asset, checked in this order: tile image, main image, medium
        // image, fallback image. An asset is usable only when its object, its URL and its URL text
        // are all non-empty.
        if (nativeAd.getAdPartnerName() == "Vmax") {
            Button buttonText;

            // The media view is fetched before the asset checks, so the tile-image case can choose
            // between the media layout and the plain 300x300 tile.
            mediaView = (VmaxNativeMediaView) nativeAd.getMediaView();
            // When a tile image is present, the layout depends on the media view. With a media
            // view, the 300x157 layout shows the media in fb_media_view. Without one, the 300x300
            // layout shows only the tile image and has no call-to-action.
            if (nativeAd.getTileImage() != null && nativeAd.getTileImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getTileImage().getUrl())) {
                Log.i(tag1, "vmax_tile_300x300: " + mediaView);
                if (mediaView != null) {
                    tileView = inflateLayoutByName("vmax_tile_native_300x157");
                    mainImage = (ImageView) findViewByIdName(tileView, "vmax_iv_main_img_cs");
                    RelativeLayout mediaContainer = (RelativeLayout) findViewByIdName(tileView, "fb_media_view");
                    TextView titletext = (TextView) findViewByIdName(tileView, "vmax_iv_title_cs");
                    buttonText = (Button) findViewByIdName(tileView, "vmax_iv_cta_cs");
                    titletext.setText(nativeAd.getTitle());
                    String cta_text = nativeAd.getCtaText();
                    if (cta_text != null && !TextUtils.isEmpty(cta_text)) {
                        buttonText.setText(cta_text);
                    } else {
                        buttonText.setVisibility(View.GONE);
                    }
                    if (mediaView != null) {
                        View view = mediaView;
                        // A view can have only one parent, and addView throws
                        // IllegalStateException if it already has one. The media view is therefore
                        // detached from any earlier parent first.
                        if (view.getParent() != null) {
                            ViewGroup parent = (ViewGroup) view.getParent();
                            parent.removeView(view);
                        }
                        // Clears whatever the layout placed in the container, so that only the
                        // media view remains.
                        mediaContainer.removeAllViews();
                        mediaContainer.addView(mediaView);
                        mediaContainer.setVisibility(View.VISIBLE);
                        mainImage.setVisibility(View.GONE);
                    } else {
                        queueImageDownload(nativeAd.getMainImage().getUrl(), mainImage, 320, 200);
                        mainImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    tileView = inflateLayoutByName("vmax_tile_300x300");
                    mainImage = (ImageView) findViewByIdName(tileView, "vmax_iv_tile_img_cs");
                    queueImageDownload(nativeAd.getTileImage().getUrl(), mainImage, 320, 200);
                    // With no button there is no clickable-view list; the whole container is still
                    // registered as the click target.
                    buttonText = null;
                }
            } else if (nativeAd.getMainImage() != null && nativeAd.getMainImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMainImage().getUrl())) {
                Log.i(tag1, "vmax_tile_native_300x157: ");
                tileView = inflateLayoutByName("vmax_tile_native_300x157");
                mainImage = (ImageView) findViewByIdName(tileView, "vmax_iv_main_img_cs");
                RelativeLayout mediaContainer = (RelativeLayout) findViewByIdName(tileView, "fb_media_view");
                TextView titletext = (TextView) findViewByIdName(tileView, "vmax_iv_title_cs");
                buttonText = (Button) findViewByIdName(tileView, "vmax_iv_cta_cs");
                titletext.setText(nativeAd.getTitle());
                String cta_text = nativeAd.getCtaText();
                if (cta_text != null && !TextUtils.isEmpty(cta_text)) {
                    buttonText.setText(cta_text);
                } else {
                    buttonText.setVisibility(View.GONE);
                }
                if (mediaView != null) {
                    View view = mediaView;
                    if (view.getParent() != null) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        parent.removeView(view);
                    }
                    mediaContainer.removeAllViews();

                    mediaContainer.addView(mediaView);
                    mediaContainer.setVisibility(View.VISIBLE);
                    mainImage.setVisibility(View.GONE);
                } else {
                    queueImageDownload(nativeAd.getMainImage().getUrl(), mainImage, 320, 200);
                    mainImage.setVisibility(View.VISIBLE);
                }

            } else if (nativeAd.getMediumImage() != null && nativeAd.getMediumImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMediumImage().getUrl())) {
                // The medium image uses the 300x250 layout, whose media container is named
                // vmax_media_view. The title and the button are shown one at a time:
                // call-to-action text hides the title, and without that text the title shows and
                // the button is hidden.
                Log.i(tag1, "vmax_tile_300x250");
                tileView = inflateLayoutByName("vmax_tile_300x250");
                mainImage = (ImageView) findViewByIdName(tileView, "vmax_iv_medium_img_cs");
                TextView titletext = (TextView) findViewByIdName(tileView, "vmax_iv_title_cs");
                RelativeLayout mediaContainer = (RelativeLayout) findViewByIdName(tileView, "vmax_media_view");
                buttonText = (Button) findViewByIdName(tileView, "vmax_iv_cta_cs");
                String cta_text = nativeAd.getCtaText();
                if (cta_text != null && !TextUtils.isEmpty(cta_text)) {
                    buttonText.setText(cta_text);
                    titletext.setVisibility(View.GONE);
                    buttonText.setVisibility(View.VISIBLE);
                } else {
                    titletext.setText(nativeAd.getTitle());
                    titletext.setVisibility(View.VISIBLE);
                    buttonText.setVisibility(View.GONE);
                }
                // The media view is read from the ad again here, after the texts are bound.
                mediaView = (VmaxNativeMediaView) nativeAd.getMediaView();
                if (mediaView != null) {
                    View view = mediaView;
                    if (view.getParent() != null) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        parent.removeView(view);
                    }
                    mediaContainer.removeAllViews();
                    mediaContainer.addView(mediaView);
                    mediaContainer.setVisibility(View.VISIBLE);
                    mainImage.setVisibility(View.GONE);
                } else {
                    queueImageDownload(nativeAd.getMediumImage().getUrl(), mainImage, 320, 200);
                    mainImage.setVisibility(View.VISIBLE);
                }
            } else if (nativeAd.getFallbackImage() != null && nativeAd.getFallbackImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getFallbackImage().getUrl())) {

                // The fallback image reuses the 300x157 layout, but it looks up the media
                // container as vmax_media_view. If the layout lacks that id, the lookup returns
                // null.
                Log.i(tag1, "vmax_tile_native_300x157");
                tileView = inflateLayoutByName("vmax_tile_native_300x157");
                mainImage = (ImageView) findViewByIdName(tileView, "vmax_iv_main_img_cs");
                TextView titletext = (TextView) findViewByIdName(tileView, "vmax_iv_title_cs");
                RelativeLayout mediaContainer = (RelativeLayout) findViewByIdName(tileView, "vmax_media_view");
                buttonText = (Button) findViewByIdName(tileView, "vmax_iv_cta_cs");
                String cta_text = nativeAd.getCtaText();
                if (cta_text != null && !TextUtils.isEmpty(cta_text)) {
                    buttonText.setText(cta_text);
                    titletext.setVisibility(View.GONE);
                    buttonText.setVisibility(View.VISIBLE);
                } else {
                    titletext.setText(nativeAd.getTitle());
                    titletext.setVisibility(View.VISIBLE);
                    buttonText.setVisibility(View.GONE);
                }
                mediaView = (VmaxNativeMediaView) nativeAd.getMediaView();
                if (mediaView != null) {
                    View view = mediaView;
                    if (view.getParent() != null) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        parent.removeView(view);
                    }
                    mediaContainer.removeAllViews();
                    mediaContainer.addView(mediaView);
                    mediaContainer.setVisibility(View.VISIBLE);
                    mainImage.setVisibility(View.GONE);
                } else {
                    queueImageDownload(nativeAd.getFallbackImage().getUrl(), mainImage, 320, 200);
                    mainImage.setVisibility(View.VISIBLE);
                }
            } else {
                // No asset qualified, so the method returns before anything is added to the
                // container and before registration. The failure is reported only when a listener
                // exists.
                if (listener != null) {
                    if (nativeAd != null) {
                        nativeAd.handleAttachFailure(adView);
                    }
                    listener.onAttachFailed("Cannot display Tile,Insufficient native elements.");
                }
                return;
            }
            // The button is added to the click list even when it was set to GONE, because only a
            // null button is skipped.
            if (buttonText != null) {
                viewlist = new ArrayList<View>();
                viewlist.add(buttonText);
            }
            // The tile is placed in the container before any success report, so the listener
            // always receives the container with the tile inside.
            tileContainer.addView(tileView);
            // A media view needs no downloads, so success is reported immediately. Without one,
            // success waits for the image loader, and an empty download set reports failure
            // instead.
            if (mediaView == null) {
                if (imageDownloads != null && imageDownloads.size() != 0) {
                    ImageLoader loader = new ImageLoader(imageDownloads);
                    loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                        @Override
                        public void onTaskError() {
                            if (listener != null) {
                                listener.onAttachFailed("Native ad rendition error");
                            }
                        }

                        @Override
                        public void onTaskDone() {
                            if (listener != null) {
                                listener.onAttachSuccess(tileContainer);
                            }
                        }
                    });
                    loader.execute();
                } else {
                    if (listener != null) {
                        listener.onAttachFailed("Insufficient elements for Native Ad");
                    }
                }
            } else {
                if (listener != null) {
                    listener.onAttachSuccess(tileContainer);
                }
            }
            // In this branch, registration runs after the report has started. With a media view,
            // onAttachSuccess is therefore called before registerViewForInteraction.
            nativeAd.registerViewForInteraction(adView,tileContainer,tileContainer,viewlist);

        }
        else if (nativeAd.getAdPartnerName() == "admob")
        {
            /**
             * Handling install ad and express ad accordingly.
             */
            if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equalsIgnoreCase("EXPRESS_AD")) {
                // An express ad is matched ignoring case here, but computeAdWidth and
                // computeAdHeight match "EXPRESS_AD" exactly, so other casings get the 300dp
                // default size. The empty layout is never added to tileContainer; the listener
                // receives this layout instead.
                if (this.adView != null) {
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(computeAdWidth(), computeAdHeight());
                    final RelativeLayout expressLayout = new RelativeLayout(context);
                    expressLayout.setLayoutParams(params);
                    // The tag "Express" separates this layout from the container tagged "Tile" in
                    // setNativeAd.
                    expressLayout.setTag("Express");
                    nativeAd.registerViewForInteraction(adView, expressLayout, null, null);
                    // Report the attached express layout after a one second delay.
                    Handler mHandler = new Handler();
                    // new Handler() binds to the calling thread's Looper, so renderAd must run on
                    // a thread that has one. Any exception thrown by the listener here is caught
                    // and dropped.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (listener != null) {
                                    listener.onAttachSuccess(expressLayout);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 1000);

                }
            } else {
                // Every admob ad that is not express goes to the app-install renderer, which
                // handles only the "APP_INSTALL_AD" type.
                RenderAppInstallAd();
            }
        }else if (nativeAd.getAdPartnerName() == "flurry") {
            // The "flurry" branch always uses the 300x157 layout with the main image visible.
            // handleImageSelection chooses the image URL.
            tileView = inflateLayoutByName("vmax_tile_native_300x157");
            mainImage = (ImageView) findViewByIdName(tileView, "vmax_iv_main_img_cs");
            ImageView iv_adChoice = (ImageView) findViewByIdName(tileView, "vmax_adchoice");
            TextView sponsordLabel = (TextView) findViewByIdName(tileView, "vmax_sponsored");
            TextView adsource = (TextView) findViewByIdName(tileView, "adSource");
            mainImage.setVisibility(View.VISIBLE);
            TextView titletext = (TextView) findViewByIdName(tileView, "vmax_iv_title_cs");
            Button buttonText = (Button) findViewByIdName(tileView, "vmax_iv_cta_cs");
            titletext.setText(nativeAd.getTitle());
            String cta_text = nativeAd.getCtaText();
            if (cta_text != null && !TextUtils.isEmpty(cta_text)) {
                buttonText.setText(cta_text);
            } else {
                buttonText.setVisibility(View.GONE);
            }
            // Needs mainImage assigned first. When no image URL exists it reports failure, but
            // rendering continues below.
            handleImageSelection();
            // The AdChoices icon is queued at 15x15 only when the layout contains the icon view
            // and the ad supplies a non-empty icon URL.
            if (iv_adChoice != null && nativeAd.getAdChoiceIcon() != null && nativeAd.getAdChoiceIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIcon().getUrl())) {
                queueImageDownload(nativeAd.getAdChoiceIcon().getUrl(), iv_adChoice, 15, 15);
                iv_adChoice.setVisibility(View.VISIBLE);
            }
            if (sponsordLabel != null) {
                sponsordLabel.setVisibility(View.GONE);
            }
            if (adsource != null) {
                // The ad source text is shown only when the ad provides one; otherwise the view
                // keeps the visibility set in the layout.
                if (nativeAd.getAdSource() != null) {
                    adsource.setVisibility(View.VISIBLE);
                    adsource.setText(nativeAd.getAdSource());
                }
            }
            if (buttonText != null) {
                viewlist = new ArrayList<View>();
                viewlist.add(buttonText);
            }
            tileContainer.addView(tileView);
            // Unlike the "Vmax" branch, registration here happens before the image loader starts.
            nativeAd.registerViewForInteraction(adView, tileContainer, tileContainer, viewlist);
            // The success or failure report comes from the loader's callbacks once downloads
            // finish; with nothing queued, failure is reported at once.
            if (imageDownloads != null && imageDownloads.size() != 0) {
                ImageLoader loader = new ImageLoader(imageDownloads);
                loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                    @Override
                    public void onTaskError() {
                        if (listener != null) {
                            listener.onAttachFailed("Native ad rendition error");
                        }
                    }

                    @Override
                    public void onTaskDone() {
                        if (listener != null) {
                            listener.onAttachSuccess(tileContainer);
                        }
                    }
                });
                loader.execute();
            } else {
                if (listener != null) {
                    listener.onAttachFailed("Insufficient elements for Native Ad");
                }
            }
        } else if (nativeAd.getAdPartnerName() == "facebook") {
            // The "facebook" branch uses the 300x157 layout and tries to place the SDK's media
            // view before falling back to a downloaded image.
            tileView = inflateLayoutByName("vmax_tile_native_300x157");
            mainImage = (ImageView) findViewByIdName(tileView, "vmax_iv_main_img_cs");
            ImageView iv_adChoice = (ImageView) findViewByIdName(tileView, "vmax_adchoice");
            // This click handler dereferences iv_adChoice without a null check, so the layout must
            // contain vmax_adchoice.
            TextView sponsordLabel = (TextView) findViewByIdName(tileView, "vmax_sponsored");
            /***
             * To open the facebook ads choices page clicking on adchoices icon.
             */
            iv_adChoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check privacy information click.
                    Uri faceback_ad_track = Uri.parse(nativeAd.getAdChoiceUrl());
                    // getAdChoiceUrl is read and parsed when the icon is tapped, not when the tile
                    // is built.
                    Intent intent = new Intent(Intent.ACTION_VIEW, faceback_ad_track);
                    context.startActivity(intent);
                }
            });
            TextView titletext = (TextView) findViewByIdName(tileView, "vmax_iv_title_cs");
            Button buttonText = (Button) findViewByIdName(tileView, "vmax_iv_cta_cs");
            RelativeLayout mediaContainer = (RelativeLayout) findViewByIdName(tileView, "fb_media_view");
            titletext.setText(nativeAd.getTitle());
            String cta_text = nativeAd.getCtaText();
            if (cta_text != null && !TextUtils.isEmpty(cta_text)) {
                buttonText.setText(cta_text);
            } else {
                buttonText.setVisibility(View.GONE);
            }
            Object fbMedia = null;
            Class mediaViewClass = null;
            Object mediaViewObj = null;
            // If com.facebook.ads.MediaView cannot be loaded or constructed, the exception is
            // logged and getMediaView is never called. fbMedia then stays null and the image path
            // below is used.
            try {
                mediaViewClass = Class.forName("com.facebook.ads.MediaView");
                Constructor c = mediaViewClass.getConstructor(Context.class);
                mediaViewObj = c.newInstance(context);
                fbMedia = nativeAd.getMediaView();
            } catch (Exception e) {
                Log.i(tag1, "VmaxNativeInfeed check mediaview class exception: " + e.getMessage());
            }

            // The media object is detached from any previous parent and cast to RelativeLayout
            // when added, so it must be a RelativeLayout or a subclass.
            if (fbMedia != null) {
                View view = (View) fbMedia;
                if (view.getParent() != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                }
                mediaContainer.removeAllViews();
                mediaContainer.addView((RelativeLayout) fbMedia);
                Class<?>[] pTypes = new Class<?>[]{boolean.class};
                try {
                    // Enable autoplay on the Facebook MediaView through reflection.
                    Object[] arguments = new Object[]{true};
                    // getDeclaredMethod finds only methods declared on MediaView itself. Any
                    // reflection failure is printed, and the media stays visible.
                    Method m = mediaViewClass.getDeclaredMethod("setAutoplay", pTypes);
                    m.invoke(mediaViewObj, arguments);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaContainer.setVisibility(View.VISIBLE);
                mainImage.setVisibility(View.GONE);
            } else {
                // Without media, the media container is hidden and the main image is chosen by
                // handleImageSelection, which may report failure.
                mediaContainer.setVisibility(View.GONE);
                mainImage.setVisibility(View.VISIBLE);
                handleImageSelection();
            }
            if (iv_adChoice != null && nativeAd.getAdChoiceIcon() != null && nativeAd.getAdChoiceIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIcon().getUrl())) {
                queueImageDownload(nativeAd.getAdChoiceIcon().getUrl(), iv_adChoice, 15, 15);
                iv_adChoice.setVisibility(View.VISIBLE);
            }
            if (sponsordLabel != null) {
                sponsordLabel.setVisibility(View.GONE);
            }
            if (buttonText != null) {
                viewlist = new ArrayList<View>();
                viewlist.add(buttonText);
            }
            tileContainer.addView(tileView);
            // This branch registers the call-to-action button as the second view, where the other
            // branches pass the container.
            nativeAd.registerViewForInteraction(adView, tileContainer, buttonText, viewlist);
            // Any AdChoices icon queued above is downloaded together with the main image, and
            // success waits for both.
            if (imageDownloads != null && imageDownloads.size() != 0) {
                ImageLoader loader = new ImageLoader(imageDownloads);
                loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                    @Override
                    public void onTaskError() {
                        if (listener != null) {
                            listener.onAttachFailed("Native ad rendition error");
                        }
                    }

                    @Override
                    public void onTaskDone() {
                        if (listener != null) {
                            listener.onAttachSuccess(tileContainer);
                        }
                    }
                });
                loader.execute();
            } else {
                if (listener != null) {
                    listener.onAttachFailed("Insufficient elements for Native Ad");
                }
            }
        } else if (nativeAd.getAdPartnerName() == "inmobi") {

            // The carousel type, matched ignoring case, gets a WRAP_CONTENT layout that is
            // registered but never added to tileContainer. Nothing is queued in this branch, so on
            // a first render the download set is null and success is reported immediately with the
            // carousel layout.
            if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equalsIgnoreCase("Inmobi Carousel")) {
                Log.i("vmax", "Attach Inmobi Carousel");
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final RelativeLayout carouselLayout = new RelativeLayout(context);
                carouselLayout.setLayoutParams(params);
                nativeAd.registerViewForInteraction(adView, carouselLayout, carouselLayout, null);
                if (imageDownloads != null && imageDownloads.size() != 0) {
                    ImageLoader loader = new ImageLoader(imageDownloads);
                    loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                        @Override
                        public void onTaskError() {
                            if (listener != null) {
                                listener.onAttachFailed("Native ad rendition error");
                            }
                        }

                        @Override
                        public void onTaskDone() {
                            if (listener != null) {
                                listener.onAttachSuccess(carouselLayout);
                            }
                        }
                    });
                    loader.execute();
                } else {
                    if (listener != null) {
                        listener.onAttachSuccess(carouselLayout);
                    }
                }
            } else {
                // Other "inmobi" ads follow the "flurry" path without AdChoices, sponsored-label
                // or ad-source handling.
                tileView = inflateLayoutByName("vmax_tile_native_300x157");
                mainImage = (ImageView) findViewByIdName(tileView, "vmax_iv_main_img_cs");
                mainImage.setVisibility(View.VISIBLE);
                TextView titletext = (TextView) findViewByIdName(tileView, "vmax_iv_title_cs");
                Button buttonText = (Button) findViewByIdName(tileView, "vmax_iv_cta_cs");
                titletext.setText(nativeAd.getTitle());
                String cta_text = nativeAd.getCtaText();
                if (cta_text != null && !TextUtils.isEmpty(cta_text)) {
                    buttonText.setText(cta_text);
                } else {
                    buttonText.setVisibility(View.GONE);
                }
                handleImageSelection();
                if (buttonText != null) {
                    viewlist = new ArrayList<View>();
                    viewlist.add(buttonText);
                }
                tileContainer.addView(tileView);
                nativeAd.registerViewForInteraction(adView, tileContainer, tileContainer, viewlist);
                if (imageDownloads != null && imageDownloads.size() != 0) {
                    ImageLoader loader = new ImageLoader(imageDownloads);
                    loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                        @Override
                        public void onTaskError() {
                            if (listener != null) {
                                listener.onAttachFailed("Native ad rendition error");
                            }
                        }

                        @Override
                        public void onTaskDone() {
                            if (listener != null) {
                                listener.onAttachSuccess(tileContainer);
                            }
                        }
                    });
                    loader.execute();
                } else {
                    if (listener != null) {
                        listener.onAttachFailed("Insufficient elements for Native Ad");
                    }
                }
            }
        } else {

            // An unmatched partner name triggers the ad's handleAttachFailure and a failure
            // report, but only when a listener is set.
            if (listener != null) {
                if (nativeAd != null) {
                    nativeAd.handleAttachFailure(adView);
                }
                listener.onAttachFailed("Cannot display Tile,Insufficient native elements.");
            }
        }
    }


    /**
     * Renders an admob ad whose type equals "APP_INSTALL_AD" exactly. Any other type reports
     * failure. Any exception inside, such as a failed cast or a missing icon, is caught and
     * reported as a rendition error.
     */
    private void RenderAppInstallAd() {
        try {
            String ad_type = null;
            String tag1 = "vmax";
            if (nativeAd != null)
                if (nativeAd.getNativeAdType() != null)
                    try {
                        ad_type = nativeAd.getNativeAdType();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            if (ad_type != null && ad_type.equals("APP_INSTALL_AD")) {
                Log.i(tag1, "load native intall tile ad");
                // The layout root must be a NativeAppInstallAdView. This local variable hides the
                // adView field inside this block.
                NativeAppInstallAdView adView = (NativeAppInstallAdView) inflateLayoutByName("vmax_tile_admob_native");
                mainImage = (ImageView) findViewByIdName(adView, "vmax_iv_main_img_cs");
                iconImage = (ImageView) findViewByIdName(adView, "vmax_tile_iv_icon");
                TextView titletext = (TextView) findViewByIdName(adView, "vmax_iv_title_cs");
                Button buttonText = (Button) findViewByIdName(adView, "vmax_iv_cta_cs");
                titletext.setText(nativeAd.getTitle());
                String cta_text = nativeAd.getCtaText();
                if (cta_text != null && !TextUtils.isEmpty(cta_text)) {
                    buttonText.setText(cta_text);
                } else {
                    buttonText.setVisibility(View.GONE);
                }
                // Only the main image, or else the medium image, is tried here; the fallback image
                // is not considered in this path.
                if (nativeAd.getMainImage() != null && nativeAd.getMainImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMainImage().getUrl())) {
                    queueImageDownload(nativeAd.getMainImage().getUrl(), mainImage, 320, 200);
                } else if (nativeAd.getMediumImage() != null && nativeAd.getMediumImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMediumImage().getUrl())) {
                    queueImageDownload(nativeAd.getMediumImage().getUrl(), mainImage, 320, 200);
                }
                // The icon is always queued at 48x48 without a null check. A null icon throws, and
                // the outer catch turns that into onAttachFailed.
                queueImageDownload(nativeAd.getIcon().getUrl(), iconImage, 48, 48);
                // Binds the button as the call-to-action view of the Google Mobile Ads view, in
                // addition to the registration below.
                adView.setCallToActionView(buttonText);
                tileView = adView;
                tileContainer.addView(tileView);
                if (nativeAd != null) {
                    // this.adView refers to the field, not to the local layout of the same name.
                    nativeAd.registerViewForInteraction(this.adView,tileContainer,tileView, null);
                }
                if (imageDownloads != null && imageDownloads.size() != 0) {
                    ImageLoader loader = new ImageLoader(imageDownloads);
                    loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                        @Override
                        public void onTaskError() {
                            if (listener != null) {
                                listener.onAttachFailed("Native ad rendition error");
                            }

                        }

                        @Override
                        public void onTaskDone() {
                            if (listener != null) {
                                listener.onAttachSuccess(tileContainer);
                            }

                        }
                    });
                    loader.execute();
                } else {
                    if (listener != null) {
                        listener.onAttachFailed("Insufficient elements for Native Ad");
                    }

                }
            } else {
                // The local layout is out of scope here, so adView here means the field.
                if (listener != null) {
                    if (nativeAd != null) {
                        nativeAd.handleAttachFailure(adView);
                    }

                    listener.onAttachFailed("Cannot display Tile,Insufficient native elements.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onAttachFailed("Native ad rendition error");
            }
        }
    }


    /**
     * Resolves the id by name in the resources of the context's package. An unknown name makes
     * getIdentifier return 0, and the lookup then finds no view, so callers get null.
     */
    View findViewByIdName(View view, String name) {
        return view.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
    }


    /**
     * Inflates with no parent, so the root element's layout_ attributes are not applied. An
     * unknown name resolves to id 0, and inflation then throws Resources.NotFoundException.
     */
    View inflateLayoutByName(String name) {
        return LayoutInflater.from(context)
                .inflate(context.getResources().getIdentifier(name, "layout", context.getPackageName()), null, false);
    }


    /**
     * Queues the first non-empty URL among the main, medium and fallback images into mainImage at
     * 320x200. When none exists, it calls handleAttachFailure and onAttachFailed, both only when a
     * listener is set.
     */
    public void handleImageSelection() {
        if (nativeAd.getMainImage() != null && nativeAd.getMainImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMainImage().getUrl())) {
            queueImageDownload(nativeAd.getMainImage().getUrl(), mainImage, 320, 200);
        } else if (nativeAd.getMediumImage() != null && nativeAd.getMediumImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMediumImage().getUrl())) {
            queueImageDownload(nativeAd.getMediumImage().getUrl(), mainImage, 320, 200);

        } else if (nativeAd.getFallbackImage() != null && nativeAd.getFallbackImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getFallbackImage().getUrl())) {
            queueImageDownload(nativeAd.getFallbackImage().getUrl(), mainImage, 320, 200);

        } else {
            if (listener != null) {
                if (nativeAd != null) {
                    nativeAd.handleAttachFailure(adView);
                }

                listener.onAttachFailed("Cannot display Tile,Insufficient native elements.");
            }
        }
    }


    /**
     * Entry point for rendering. The container's size comes from computeAdWidth and
     * computeAdHeight, so a non-express ad gets 300dp by 300dp. For express ads this size is
     * applied to the separate express layout instead.
     */
    public void setNativeAd() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(computeAdWidth(), computeAdHeight());
        tileContainer = new RelativeLayout(context);
        tileContainer.setLayoutParams(params);
        tileContainer.setTag("Tile");
        renderAd();
    }


    /**
     * Must be called before setNativeAd, because every report in renderAd is skipped while the
     * listener is null.
     */
    public void setNativeViewListener(NativeViewListener listener2) {
        listener = listener2;
    }
}
