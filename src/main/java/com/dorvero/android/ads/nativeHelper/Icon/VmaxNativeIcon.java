package com.dorvero.android.ads.nativeHelper.Icon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.NativeAdWrapper;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.NativeImageDownloadListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.Utility;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The constructor fixes one VmaxAdView and one NativeAdWrapper, and every later call reads and
 * rewrites the shared view and image fields below. Calls touch views and create Handlers, so they
 * run on a thread with a Looper, normally the UI thread.
 */
public class VmaxNativeIcon {
    /**
     * bindLayouts fills these from the inflated portrait layout; each has a landscape twin below,
     * found by the same resource id name in the other layout.
     */
    private ImageView portraitIcon;
    private ImageView portraitImage;
    private Button portraitCtaButton;

    private ImageView landscapeIcon;
    private ImageView landscapeImage;
    private Button landscapeCtaButton;

    private TextView portraitSponsored;
    private TextView landscapeSponsored;

    private TextView portraitAdSource;
    private TextView landscapeAdSource;

    /**
     * Created once in the constructor with adView as its first content and MATCH_PARENT size; each
     * show swaps its content view between portraitLayout and landscapeLayout.
     */
    private PopupWindow popupWindow;

    private NativeAdWrapper nativeAd;
    private VmaxAdView adView;
    private Context context;
    private NativeViewListener nativeViewListener;
    /**
     * Tappable thumbnail, built in bindLayouts only when neither engine flag is set; it is added
     * to container and opens the popup on click.
     */
    private ImageView iconView;
    private ViewGroup container;
    /**
     * isPopupShown limits registerClickableViews to the first show in most show paths.
     * isLargePortrait and isLargeLandscape record which layout size was inflated and pick the
     * margins and widths posted in bindLayouts.
     */
    private boolean isPopupShown, isLargePortrait, isLargeLandscape;
    /**
     * Pending image downloads handed to ImageLoader in bindLayouts. queueImageDownload creates the
     * set lazily, and it is never cleared here, so entries from earlier calls stay in it.
     */
    private HashSet<NativeImageDownload> imageDownloads;

    /**
     * Text copied from the ad before layouts are bound; the empty defaults are replaced by
     * whatever the wrapper returns, which may be null.
     */
    private String adTitle = "", adCta = "", adDescription = "";

    /**
     * Each image array holds the URL String at index 0 and the requested width and height as
     * Integer at indexes 1 and 2; a null index 0 means no image was resolved. Despite the names,
     * portraitImageData feeds the thumbnail and landscapeImageData feeds the large image in both
     * layouts.
     */
    private Object[] portraitImageData;
    private Object[] landscapeImageData;
    private Object[] adChoiceImageData;
    private Object[] iconImageData;
    /**
     * Set only by setNativeAd from the chosen imageType; used both for the thumbnail's own params
     * and when adding it to container.
     */
    private ViewGroup.LayoutParams imageLayoutParams;

    /**
     * portraitLayout and landscapeLayout are the inflated roots; bindLayouts copies them into
     * portraitContainer and landscapeContainer, so each pair refers to the same view.
     */
    private RelativeLayout portraitLayout;
    private RelativeLayout landscapeLayout;
    private RelativeLayout portraitContainer;
    private RelativeLayout landscapeContainer;
    /**
     * Holders inside each layout where setMediaLayout and its orientation-specific variants place
     * a media or video view.
     */
    private RelativeLayout portraitMediaView;
    private RelativeLayout landscapeMediaView;

    private ImageView portraitAdChoice;
    private TextView portraitDesc;

    private ImageView landscapeAdChoice;
    private TextView landscapeTitle;
    private TextView landscapeDesc;

    /**
     * Close icon of the portrait layout, kept as a field because a posted Runnable in bindLayouts
     * changes its layout params later.
     */
    private ImageView closeIcon;

    // Facebook
    private Class mediaViewClass = null;
    /**
     * True only when the constructor could load and instantiate the media-view class by
     * reflection; mediaViewClass and mediaViewInstance are then used for the reflective
     * setAutoplay calls.
     */
    private boolean mediaViewAvailable;
    private Object mediaViewInstance = null;
    /**
     * The media view object the ad returned for each orientation, or null when the reflective
     * class was unavailable or getMediaView threw.
     */
    private Object portraitFbMedia = null, landscapeFbMedia = null;

    // Popup style
    private String styleName = "vmax_iconPopup";
    /**
     * Null until setIconStyleName runs; showAdPopup reads it to choose the popup background.
     */
    private String customStyleName = null;

    // Inmobi
    private Class inmobiClass = null;
    /**
     * Set each time setMediaLayout handles the "inmobi" partner, from a Class.forName lookup.
     * inmobiNative is the ad's native object, used as the receiver of the reflective
     * getPrimaryViewOfWidth call.
     */
    private boolean inmobiAvailable;
    private Object inmobiNative = null;

    // Vmax
    private VmaxNativeMediaView portraitVideo = null, landscapeVideo = null;
    /**
     * Screen size in pixels, read once in the constructor from the system display metrics.
     */
    private int deviceWidth, deviceHeight;
    /**
     * Screen size with the two sides swapped, used only to choose the landscape layout.
     */
    private int landscapeWidth, landscapeHeight;

    /**
     * Partner name from the wrapper, compared with exact, case-sensitive equals against literals
     * such as "Vmax", "flurry" and "admob" to choose branches; null skips every partner-specific
     * branch.
     */
    private String adPartner;
    /**
     * Click URL for the ad choice image, captured once in the constructor and opened by the two ad
     * choice click listeners.
     */
    private String adChoiceUrl;
    /**
     * Set by the orientation and configuration callbacks and cleared by the dismiss listener;
     * nothing else in the class reads it.
     */
    private boolean configChanging;

    /**
     * Chooses which ad image becomes the thumbnail: "imageIcon", "imageMain" or "imageMedium".
     * With any other value, attachToContainer and showAdPopup report onAttachFailed.
     */
    private String imageType = "imageIcon";
    /**
     * Set true only after showAtLocation succeeds in showPopupWindow; set false by the close
     * icons, the back key and setIsPopupVisibleOnScreen.
     */
    private boolean popupVisible = false;

    /**
     * Captures the partner and ad choice URL, probes for the reflective media-view class, creates
     * the popup and records the screen size. No layouts exist until setNativeAd or showAdPopup
     * runs, so the show methods must not be called before one of them.
     */
    public VmaxNativeIcon(VmaxAdView view, NativeAdWrapper nativeAd) {
        this.portraitImageData = new Object[3];
        this.landscapeImageData = new Object[3];
        this.adChoiceImageData = new Object[3];
        this.iconImageData = new Object[3];

        this.nativeAd = nativeAd;
        adPartner = nativeAd.getAdPartnerName();
        adChoiceUrl = nativeAd.getAdChoiceClickUrl();
        Utility.showInfoLog("vmax", "nativeAdPartner: " + adPartner);

        adView = view;
        context = adView.getContext();

        // Facebook media view
        try {
            // Loading and constructing the class succeeds only when that library is on the
            // classpath; any failure, including a missing Context constructor, leaves all three
            // media fields cleared.
            mediaViewClass = Class.forName("com.facebook.ads.MediaView");
            Constructor<?> constructor = mediaViewClass.getConstructor(Context.class);
            // The instance is built with adView's context and serves only as the receiver of the
            // reflective setAutoplay calls; no code here adds it to a layout.
            mediaViewInstance = constructor.newInstance(adView.getContext());
            mediaViewAvailable = true;
        } catch (Exception e) {
            Utility.showInfoLog("vmax", "VmaxNativeIcon check mediaview class exception: " + e.getMessage());
            mediaViewAvailable = false;
            mediaViewClass = null;
            mediaViewInstance = null;
        }

        // The final true makes the popup focusable, which lets it receive the back key handled in
        // setBackKeyListener.
        popupWindow = new PopupWindow(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The background is a ColorDrawable built from the identifier looked up for the default
        // popup style name; setIconStyleName and showAdPopup replace it later.
        popupWindow.setBackgroundDrawable(new ColorDrawable(adView.getContext().getResources().getIdentifier("vmax_iconPopup", "style", adView.getContext().getPackageName())));
        // Runs on every dismiss, including those made by dismissExpandView and by the orientation
        // callbacks before they re-show.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Utility.showInfoLog("vmax", "native icon popup dismissed");
                if (adPartner != null) {
                    if (adPartner.equals("Vmax")) {
                        // For a "Vmax" ad with both video views and both holders present, a
                        // fullscreen video keeps playing: the listener returns before clearing
                        // configChanging or pausing. landscapeVideo is checked only in landscape
                        // orientation.
                        if (portraitVideo != null && portraitMediaView != null && landscapeMediaView != null && landscapeVideo != null) {
                            // Leave the video untouched while it is in fullscreen
                            if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                                    && landscapeVideo.isFullscreen) {
                                return;
                            }
                            // portraitVideo is checked in either orientation, so its fullscreen
                            // state alone also stops the pause in landscape.
                            if (portraitVideo.isFullscreen) {
                                return;
                            }
                        }
                    }
                }
                // Reached only when no fullscreen video caused an early return; this consumes the
                // flag set by the orientation and configuration callbacks.
                if (configChanging) {
                    configChanging = false;
                }

                if (adPartner != null) {
                    if (adPartner.equals("Vmax")) {
                        if (portraitVideo != null && portraitMediaView != null && landscapeMediaView != null && landscapeVideo != null) {
                            // Pauses the video for the orientation now in effect, so the one that
                            // was visible in the popup stops when the popup closes.
                            if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                landscapeVideo.handlePauseVideo();
                            } else {
                                portraitVideo.handlePauseVideo();
                            }
                        }
                    }
                }
            }
        });

        // Taken from the system resources rather than adView's context, and never refreshed after
        // construction.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        deviceWidth = displayMetrics.widthPixels;
        Utility.showInfoLog("vmax", "Icon device width: " + deviceWidth);
        deviceHeight = displayMetrics.heightPixels;
        Utility.showInfoLog("vmax", "Icon device height: " + deviceHeight);

        // Example: a 720x1280 reading gives landscapeWidth 1280 and landscapeHeight 720. Because
        // the metrics are read once, an object built while the device reports landscape ends up
        // with the shorter side in landscapeWidth.
        landscapeWidth = deviceHeight;
        landscapeHeight = deviceWidth;
    }

    /**
     * Fills iconImageData from the first image with a non-empty URL, in the order icon, main,
     * medium: the icon gets 48x48, the others 320x200. Its callers run it only after an image for
     * imageType was found, so one branch always matches; for example "imageMedium" with an icon
     * present still puts the icon here.
     */
    private void prepareIconImage() {
        if (nativeAd.getIconImage() != null && nativeAd.getIconImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getIconImage().getUrl())) {
            iconImageData[0] = nativeAd.getIconImage().getUrl();
            iconImageData[1] = 48;
            iconImageData[2] = 48;
        } else if (nativeAd.getMainImage() != null && nativeAd.getMainImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMainImage().getUrl())) {
            iconImageData[0] = nativeAd.getMainImage().getUrl();
            iconImageData[1] = 320;
            iconImageData[2] = 200;
        } else if (nativeAd.getMediumImage() != null && nativeAd.getMediumImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMediumImage().getUrl())) {
            iconImageData[0] = nativeAd.getMediumImage().getUrl();
            iconImageData[1] = 320;
            iconImageData[2] = 200;
        }
    }

    /**
     * Finds a view tagged "vmaxAdClose" anywhere under vw and makes it dismiss the popup. If no
     * such view exists nothing changes, and a ClassCastException from a non-ImageView is
     * swallowed. Unlike the close icons, this path leaves popupVisible untouched.
     */
    private void bindCloseButton(View vw) {
        try {
            ImageView closeButton = (ImageView) vw.findViewWithTag("vmaxAdClose");
            if (closeButton != null) {
                closeButton.setClickable(true);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissExpandView();
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Prepares all ad data for the non-engine path, inflates both layouts and passes them to
     * bindLayouts, which finishes the attach asynchronously. A missing image for imageType, or any
     * exception, unregisters adView from the ad and reports onAttachFailed, which is heard only if
     * the listener was set beforehand.
     */
    private void attachToContainer(ViewGroup container) {
        try {
            this.container = container;

            // Only the branch named by imageType is tried. Example: "imageMain" with a main URL
            // gives portraitImageData {url, 320, 200}; a missing main image fails the attach even
            // when an icon exists.
            if (imageType.equals("imageIcon") && nativeAd.getIconImage() != null && nativeAd.getIconImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getIconImage().getUrl())) {
                portraitImageData[0] = nativeAd.getIconImage().getUrl();
                portraitImageData[1] = 48;
                portraitImageData[2] = 48;
            } else if (imageType.equals("imageMain") && nativeAd.getMainImage() != null && nativeAd.getMainImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMainImage().getUrl())) {
                portraitImageData[0] = nativeAd.getMainImage().getUrl();
                portraitImageData[1] = 320;
                portraitImageData[2] = 200;
            } else if (imageType.equals("imageMedium") && nativeAd.getMediumImage() != null && nativeAd.getMediumImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMediumImage().getUrl())) {
                portraitImageData[0] = nativeAd.getMediumImage().getUrl();
                portraitImageData[1] = 320;
                portraitImageData[2] = 200;
            } else {
                if (nativeAd != null) {
                    nativeAd.unregisterView(adView);
                }
                if (nativeViewListener != null)
                    nativeViewListener.onAttachFailed("Cannot display " + imageType + " ,Insufficient native elements.");
                return;
            }
            prepareIconImage();

            // The large image prefers the main image; the medium image is only a fallback applied
            // further down when no media view is available.
            if (nativeAd.getMainImage() != null && nativeAd.getMainImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMainImage().getUrl())) {
                landscapeImageData[0] = nativeAd.getMainImage().getUrl();
                landscapeImageData[1] = 320;
                landscapeImageData[2] = 200;
            }

            // When the reflective class loaded, both fields take whatever getMediaView returns,
            // for any partner; an exception there clears both.
            try {
                if (mediaViewAvailable) {
                    portraitFbMedia = nativeAd.getMediaView();
                    landscapeFbMedia = nativeAd.getMediaView();
                } else {
                    portraitFbMedia = null;
                    landscapeFbMedia = null;
                }
            } catch (Exception ex) {
                portraitFbMedia = null;
                landscapeFbMedia = null;
            }
            if (adPartner != null) {
                // For "Vmax", both video fields come from getMediaView, which must return a
                // VmaxNativeMediaView or the cast throws and the outer catch fails the attach.
                // Both listeners route maximise and minimise back into this object.
                if (adPartner.equals("Vmax")) {
                    if (nativeAd.getMediaView() != null) {
                        portraitVideo = (VmaxNativeMediaView) nativeAd.getMediaView();
                        landscapeVideo = (VmaxNativeMediaView) nativeAd.getMediaView();
                        portraitVideo.setVmaxNativeVideoViewListener(new VmaxNativeMediaView.VmaxNativeVideoViewListener() {
                            @Override
                            public void didVideoInteracted() {
                                Utility.showInfoLog("vmax", "didVideoInteracted");
                            }

                            // Going fullscreen closes the popup and resumes playback; the dismiss
                            // listener skips its pause while isFullscreen is true.
                            @Override
                            public void onVideoMaximised() {
                                dismissExpandView();
                                portraitVideo.handleResumeVideo();
                            }

                            // Leaving fullscreen reopens the popup through the entry point that
                            // matches the engine flag, which places the video back in its holder.
                            @Override
                            public void onVideoMinimized() {
                                Utility.showInfoLog("vmax", "onVideoMinimized");
                                if (VmaxAdView.isUnityPresent) {
                                    showUnityNativeIconAd();
                                } else if (VmaxAdView.isCocos2dPresent) {
                                    showCocos2dNativeIconAd();
                                } else {
                                    showIconPopup();
                                }
                            }
                        });
                        landscapeVideo.setVmaxNativeVideoViewListener(new VmaxNativeMediaView.VmaxNativeVideoViewListener() {
                            @Override
                            public void didVideoInteracted() {
                                Utility.showInfoLog("vmax", "didVideoInteracted");
                            }

                            @Override
                            public void onVideoMaximised() {
                                dismissExpandView();
                                landscapeVideo.handleResumeVideo();
                            }

                            @Override
                            public void onVideoMinimized() {
                                Utility.showInfoLog("vmax", "onVideoMinimized");
                                if (VmaxAdView.isUnityPresent) {
                                    showUnityNativeIconAd();
                                } else if (VmaxAdView.isCocos2dPresent) {
                                    showCocos2dNativeIconAd();
                                } else {
                                    showIconPopup();
                                }
                            }
                        });
                    }
                }
            }
            // The medium fallback fills landscapeImageData only when one of the media views is
            // missing and no main image was found.
            if (portraitFbMedia != null && landscapeFbMedia != null) {
                Utility.showInfoLog("vmax", "get fb media image");
            } else {
                if (landscapeImageData[0] == null && nativeAd.getMediumImage() != null && nativeAd.getMediumImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMediumImage().getUrl())) {
                    Utility.showInfoLog("vmax", "get other image: Medium");
                    landscapeImageData[0] = nativeAd.getMediumImage().getUrl();
                    landscapeImageData[1] = 320;
                    landscapeImageData[2] = 200;
                }
            }

            // Title, CTA text and description are copied as returned; bindLayouts writes them into
            // both layouts.
            adTitle = nativeAd.getTitle();
            adCta = nativeAd.getCtaText();
            // The ad choice image is requested at 15x15. Without a URL, adChoiceImageData stays
            // empty and the ad choice views keep their inflated state.
            if (nativeAd.getAdChoiceImage() != null && nativeAd.getAdChoiceImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceImage().getUrl())) {
                adChoiceImageData[0] = nativeAd.getAdChoiceImage().getUrl();
                adChoiceImageData[1] = 15;
                adChoiceImageData[2] = 15;
            }
            adDescription = nativeAd.getDescription();

            LayoutInflater inflater = (LayoutInflater) adView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The small portrait layout loads only when both sides are at most 480 px: 320x480
            // picks vmax_icon, while 480x800 fails the height test and picks vmax_icon_480.
            if (deviceWidth <= 480 && deviceHeight <= 480) {
                isLargePortrait = false;
                Utility.showInfoLog("vmax", "Load 240x320 icon popup Ad");
                portraitLayout = (RelativeLayout) inflater.inflate(adView.getContext().getResources().getIdentifier("vmax_icon", "layout", adView.getContext().getPackageName()), null);
            } else {
                isLargePortrait = true;
                Utility.showInfoLog("vmax", "Load 320x480 icon popup Ad");
                portraitLayout = (RelativeLayout) inflater.inflate(adView.getContext().getResources().getIdentifier("vmax_icon_480", "layout", adView.getContext().getPackageName()), null);
            }
            // With the swapped sizes, 1280x720 passes both tests and loads vmax_icon_landscape. A
            // 2560x1440 screen fails the second test and loads vmax_icon_480_landscape, as does
            // any landscapeWidth under 480.
            if (landscapeWidth >= 480 && landscapeHeight <= 800) {
                Utility.showInfoLog("vmax", "Load 320x240 icon popup Ad");
                isLargeLandscape = false;
                landscapeLayout = (RelativeLayout) inflater.inflate(adView.getContext().getResources().getIdentifier("vmax_icon_landscape", "layout", adView.getContext().getPackageName()), null);
            } else {
                Utility.showInfoLog("vmax", "Load 480x320 icon popup Ad");
                isLargeLandscape = true;
                landscapeLayout = (RelativeLayout) inflater.inflate(adView.getContext().getResources().getIdentifier("vmax_icon_480_landscape", "layout", adView.getContext().getPackageName()), null);
            }

            // Returning from bindLayouts does not mean success; the listener hears the result when
            // the ImageLoader finishes.
            bindLayouts(portraitLayout, landscapeLayout);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (nativeAd != null) {
                nativeAd.unregisterView(adView);
            }
            if (nativeViewListener != null) {
                nativeViewListener.onAttachFailed(ex.getMessage());
            }
        }

    }

    /**
     * Looks up every view in both layouts by resource name through getIdentifier, wires clicks,
     * fills text, queues images and starts the ImageLoader that completes the attach. The title,
     * CTA, description, close, ad choice and holder ids are used without null checks, so a layout
     * lacking one throws into the catch, which unregisters the ad and reports onAttachFailed.
     */
    private void bindLayouts(RelativeLayout portraitLayout, RelativeLayout landscapeLayout) {
        try {
            this.portraitContainer = portraitLayout;
            this.landscapeContainer = landscapeLayout;

            // For the "admob" partner both roots get the tag "Icon"; nothing in this class reads
            // that tag.
            if (adPartner != null) {
                if (adPartner.equals("admob")) {
                    this.portraitContainer.setTag("Icon");
                    this.landscapeContainer.setTag("Icon");
                }
            }

            // The portrait title stays a local; only the landscape title is kept as a field,
            // because its width is changed in a posted Runnable.
            TextView titleView = (TextView) portraitLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_title", "id", adView.getContext().getPackageName()));
            portraitIcon = (ImageView) portraitLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_icon", "id", adView.getContext().getPackageName()));
            portraitCtaButton = (Button) portraitLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_cta", "id", adView.getContext().getPackageName()));
            portraitImage = (ImageView) portraitLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_image", "id", adView.getContext().getPackageName()));
            // These lookups use context, the value adView.getContext() returned in the
            // constructor, while the lines above ask adView again.
            portraitAdChoice = (ImageView) portraitLayout.findViewById(context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));
            portraitSponsored = (TextView) portraitLayout.findViewById(context.getResources().getIdentifier("vmax_sponsored", "id", context.getPackageName()));
            portraitAdSource = (TextView) portraitLayout.findViewById(context.getResources().getIdentifier("adSource", "id", context.getPackageName()));
            // Opens adChoiceUrl through Utility.handleChromeandExternalClick, which yields either
            // a CustomTabsIntent, launched as a custom tab, or a plain Intent started with
            // context. The URL is set as the intent's data in both cases.
            portraitAdChoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (adChoiceUrl != null && !TextUtils.isEmpty(adChoiceUrl)) {
                        Uri uri = Uri.parse(adChoiceUrl);
                        Intent i = null;
                        boolean chrome = false;
                        Object obj = Utility.handleChromeandExternalClick(context);
                        if (obj != null) {
                            if (!(obj instanceof Intent)) {
                                i = ((CustomTabsIntent) obj).intent;
                                chrome = true;
                            } else {
                                i = (Intent) obj;
                            }
                        }
                        i.setData(Uri.parse(uri.toString()));
                        if (chrome) {
                            ((CustomTabsIntent) obj).launchUrl(context, Uri.parse(uri.toString()));
                        } else {
                            context.startActivity(i);
                        }
                    }
                }
            });
            closeIcon = (ImageView) portraitLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_close_iconAd", "id", adView.getContext().getPackageName()));
            // Closing through the icon clears popupVisible before dismissing, which a bare
            // dismissExpandView call does not.
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupVisible = false;
                    dismissExpandView();
                }
            });
            portraitMediaView = (RelativeLayout) portraitLayout.findViewById(adView.getContext().getResources().getIdentifier("fb_media_view", "id", adView.getContext().getPackageName()));
            portraitDesc = (TextView) portraitLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_desc", "id", adView.getContext().getPackageName()));

            landscapeTitle = (TextView) landscapeLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_title", "id", adView.getContext().getPackageName()));
            landscapeIcon = (ImageView) landscapeLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_icon", "id", adView.getContext().getPackageName()));
            landscapeCtaButton = (Button) landscapeLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_cta", "id", adView.getContext().getPackageName()));
            landscapeImage = (ImageView) landscapeLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_image", "id", adView.getContext().getPackageName()));
            ImageView landscapeCloseIcon = (ImageView) landscapeLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_close_iconAd", "id", adView.getContext().getPackageName()));
            landscapeCloseIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupVisible = false;
                    dismissExpandView();
                }
            });

            landscapeAdChoice = (ImageView) landscapeLayout.findViewById(context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));
            landscapeSponsored = (TextView) landscapeLayout.findViewById(context.getResources().getIdentifier("vmax_sponsored", "id", context.getPackageName()));
            landscapeAdSource = (TextView) landscapeLayout.findViewById(context.getResources().getIdentifier("adSource", "id", context.getPackageName()));
            landscapeAdChoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (adChoiceUrl != null && !TextUtils.isEmpty(adChoiceUrl)) {
                        Uri uri = Uri.parse(adChoiceUrl);
                        Intent i = null;
                        boolean chrome = false;
                        Object obj = Utility.handleChromeandExternalClick(context);
                        if (obj != null) {
                            if (!(obj instanceof Intent)) {
                                i = ((CustomTabsIntent) obj).intent;
                                chrome = true;
                            } else {
                                i = (Intent) obj;
                            }
                        }
                        i.setData(Uri.parse(uri.toString()));
                        if (chrome) {
                            ((CustomTabsIntent) obj).launchUrl(context, Uri.parse(uri.toString()));
                        } else {
                            context.startActivity(i);
                        }
                    }
                }
            });
            landscapeMediaView = (RelativeLayout) landscapeLayout.findViewById(adView.getContext().getResources().getIdentifier("fb_media_view", "id", adView.getContext().getPackageName()));
            landscapeDesc = (TextView) landscapeLayout.findViewById(adView.getContext().getResources().getIdentifier("vmax_desc", "id", adView.getContext().getPackageName()));

            // The portrait CTA is hidden when its text is empty, while the landscape CTA always
            // takes the text as returned.
            titleView.setText(adTitle);
            if (adCta != null && !TextUtils.isEmpty(adCta))
                portraitCtaButton.setText(adCta);
            else {
                portraitCtaButton.setVisibility(View.GONE);
            }
            portraitDesc.setText(adDescription);

            landscapeTitle.setText(adTitle);
            landscapeCtaButton.setText(adCta);
            landscapeDesc.setText(adDescription);

            // Both callers return early when no thumbnail URL was resolved, so on every path shown
            // this block runs.
            if (portraitImageData[0] != null) {
                // The tappable thumbnail exists only outside the engine paths, where showIconPopup
                // on its click is how the popup opens.
                if (!(VmaxAdView.isUnityPresent || VmaxAdView.isCocos2dPresent)) {
                    // A new ImageView is made on each call, replacing any earlier thumbnail
                    // reference held in iconView.
                    iconView = new ImageView(context);
                    queueImageDownload((String) portraitImageData[0], iconView, (Integer) portraitImageData[1], (Integer) portraitImageData[2]);
                    iconView.setLayoutParams(imageLayoutParams);
                    iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Utility.showDebugLog("vmax","On click on icon");
                            showIconPopup();
                        }
                    });
                }

                // The small icon in both layouts comes from iconImageData, independent of which
                // image became the thumbnail.
                if (portraitIcon != null && iconImageData[0] != null) {
                    queueImageDownload((String) iconImageData[0], portraitIcon, (Integer) iconImageData[1], (Integer) iconImageData[2]);
                }

                if (landscapeIcon != null && iconImageData[0] != null) {
                    queueImageDownload((String) iconImageData[0], landscapeIcon, (Integer) iconImageData[1], (Integer) iconImageData[2]);
                }

                // The partner decides the attribution row. "facebook" shows the ad choice image
                // and hides both labels, "flurry" shows the ad choice image and the ad source text
                // when present, and any other partner shows the sponsored label and hides the ad
                // source.
                if (adPartner != null && adPartner.equals("facebook")) {
                    // Show the ad choice icon instead of the sponsored text
                    if (portraitAdChoice != null && adChoiceImageData[0] != null) {
                        queueImageDownload((String) adChoiceImageData[0], portraitAdChoice, (Integer) adChoiceImageData[1], (Integer) adChoiceImageData[2]);
                        portraitAdChoice.setVisibility(View.VISIBLE);
                    }
                    if (portraitSponsored != null) {
                        portraitSponsored.setVisibility(View.GONE);
                    }
                    if (portraitAdSource != null) {
                        portraitAdSource.setVisibility(View.GONE);
                    }
                } else if (adPartner != null && adPartner.equals("flurry")) {
                    if (portraitAdChoice != null && adChoiceImageData[0] != null) {
                        queueImageDownload((String) adChoiceImageData[0], portraitAdChoice, (Integer) adChoiceImageData[1], (Integer) adChoiceImageData[2]);
                        portraitAdChoice.setVisibility(View.VISIBLE);
                    }
                    if (portraitAdSource != null) {
                        // The ad source is shown only when the wrapper returns a non-null source;
                        // otherwise the view keeps its inflated visibility.
                        if (nativeAd.getAdSource() != null) {
                            portraitAdSource.setVisibility(View.VISIBLE);
                            portraitAdSource.setText(nativeAd.getAdSource());
                        }
                    }
                    if (portraitSponsored != null) {
                        portraitSponsored.setVisibility(View.GONE);
                    }
                } else {
                    if (portraitSponsored != null) {
                        portraitSponsored.setVisibility(View.VISIBLE);
                    }
                    if (portraitAdSource != null) {
                        portraitAdSource.setVisibility(View.GONE);
                    }
                    // For a non-null partner other than "admob", the close icon becomes 30dp
                    // square with a right margin of 275dp on the large layout or 194dp on the
                    // small one. View.post queues this on the UI thread, so it applies after the
                    // current layout work.
                    if (adPartner != null && !adPartner.equals("admob")) {
                        if (isLargePortrait) {
                            closeIcon.post(new Runnable() {
                                @Override
                                public void run() {
                                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(Utility.convertDpToPixel(30), Utility.convertDpToPixel(30));
                                    lParams.rightMargin = Utility.convertDpToPixel(275);
                                    closeIcon.setLayoutParams(lParams);
                                }
                            });
                        } else {
                            closeIcon.post(new Runnable() {
                                @Override
                                public void run() {
                                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(Utility.convertDpToPixel(30), Utility.convertDpToPixel(30));
                                    lParams.rightMargin = Utility.convertDpToPixel(194);
                                    closeIcon.setLayoutParams(lParams);
                                }
                            });
                        }
                    }
                }

                if (adPartner != null && adPartner.equals("facebook")) {
                    // Show the ad choice icon instead of the sponsored text
                    if (landscapeAdChoice != null && adChoiceImageData[0] != null) {
                        queueImageDownload((String) adChoiceImageData[0], landscapeAdChoice, (Integer) adChoiceImageData[1], (Integer) adChoiceImageData[2]);
                        landscapeAdChoice.setVisibility(View.VISIBLE);
                    }
                    if (landscapeSponsored != null) {
                        landscapeSponsored.setVisibility(View.GONE);
                    }
                    if (landscapeAdSource != null) {
                        landscapeAdSource.setVisibility(View.GONE);
                    }
                } else if (adPartner != null && adPartner.equals("flurry")) {
                    if (landscapeAdChoice != null && adChoiceImageData[0] != null) {
                        queueImageDownload((String) adChoiceImageData[0], landscapeAdChoice, (Integer) adChoiceImageData[1], (Integer) adChoiceImageData[2]);
                        landscapeAdChoice.setVisibility(View.VISIBLE);
                    }
                    if (landscapeAdSource != null) {
                        if (nativeAd.getAdSource() != null) {
                            landscapeAdSource.setVisibility(View.VISIBLE);
                            landscapeAdSource.setText(nativeAd.getAdSource());
                        }

                    }
                    if (landscapeSponsored != null) {
                        landscapeSponsored.setVisibility(View.GONE);
                    }
                } else {
                    if (landscapeSponsored != null) {
                        landscapeSponsored.setVisibility(View.VISIBLE);
                    }
                    if (landscapeAdSource != null) {
                        landscapeAdSource.setVisibility(View.GONE);
                    }
                    // Same rule for the landscape title: 435dp wide on the large layout, 275dp on
                    // the small one, both 30dp tall.
                    if (adPartner != null && !adPartner.equals("admob")) {
                        if (isLargeLandscape) {
                            landscapeTitle.post(new Runnable() {
                                @Override
                                public void run() {
                                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(Utility.convertDpToPixel(435), Utility.convertDpToPixel(30));
                                    landscapeTitle.setLayoutParams(lParams);
                                }
                            });
                        } else {
                            landscapeTitle.post(new Runnable() {
                                @Override
                                public void run() {
                                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(Utility.convertDpToPixel(275), Utility.convertDpToPixel(30));
                                    landscapeTitle.setLayoutParams(lParams);
                                }
                            });
                        }

                    }
                }

                // Both layouts use landscapeImageData for the large image; setMediaLayout later
                // decides whether it is visible.
                if (portraitImage != null && landscapeImageData[0] != null) {
                    queueImageDownload((String) landscapeImageData[0], portraitImage, (Integer) landscapeImageData[1], (Integer) landscapeImageData[2]);
                }

                if (landscapeImage != null && landscapeImageData[0] != null) {
                    queueImageDownload((String) landscapeImageData[0], landscapeImage, (Integer) landscapeImageData[1], (Integer) landscapeImageData[2]);
                }

                // Non-engine path: the thumbnail joins container, then ImageLoader downloads every
                // queued image. On success adView.isVMAXICON is set, the ad is told the attach
                // succeeded, and container goes to onAttachSuccess. Without a listener onTaskDone
                // does nothing, not even handleAttachSuccess.
                if (container != null && !(VmaxAdView.isUnityPresent || VmaxAdView.isCocos2dPresent)) {
                    container.addView(iconView, imageLayoutParams);
                    if (imageDownloads != null && imageDownloads.size() != 0) {
                        // One loader per attach processes every queued download, including the
                        // large and ad choice images of both layouts, and also any entries left
                        // from earlier calls.
                        ImageLoader asyncTask = new ImageLoader(imageDownloads);
                        asyncTask.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                            @Override
                            public void onTaskDone() {
                                if (nativeViewListener != null) {
                                    if (adView != null) {
                                        adView.isVMAXICON = true;
                                    }
                                    if (nativeAd != null) {
                                        nativeAd.handleAttachSuccess();
                                    }
                                    nativeViewListener.onAttachSuccess(container);
                                }
                            }

                            @Override
                            public void onTaskError() {
                                if (nativeViewListener != null) {
                                    nativeViewListener.onAttachFailed("Native ad rendition error");
                                }
                            }
                        });
                        asyncTask.execute();
                    } else {
                        if (nativeViewListener != null) {
                            nativeViewListener.onAttachFailed("Insufficient elements for Native Ad");
                        } else {
                            return;
                        }
                    }
                } else {
                    // Engine path: the same loader flow, but success passes null to
                    // onAttachSuccess because no container is built.
                    if (imageDownloads != null && imageDownloads.size() != 0) {
                        ImageLoader asyncTask = new ImageLoader(imageDownloads);
                        asyncTask.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                            @Override
                            public void onTaskDone() {
                                if (nativeViewListener != null) {
                                    if (adView != null) {
                                        adView.isVMAXICON = true;
                                    }
                                    if (nativeAd != null) {
                                        nativeAd.handleAttachSuccess();
                                    }
                                    nativeViewListener.onAttachSuccess(null);
                                }
                            }

                            @Override
                            public void onTaskError() {
                                if (nativeViewListener != null) {
                                    nativeViewListener.onAttachFailed("Native ad rendition error");
                                }
                            }
                        });
                        asyncTask.execute();
                    } else {
                        if (nativeViewListener != null) {
                            nativeViewListener.onAttachFailed("Insufficient elements for Native Ad");
                        } else {
                            return;
                        }
                    }
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            if (nativeAd != null) {
                nativeAd.unregisterView(adView);
            }
            if (nativeViewListener != null) {
                nativeViewListener.onAttachFailed(ex.getMessage());
            }
        }
    }

    /**
     * Adds one pending download to the shared set, creating the set on first use; callers unbox
     * the Integer sizes from the image arrays, so a null size would throw before this runs.
     */
    private void queueImageDownload(String url, ImageView view, int width, int height) {
        if (imageDownloads == null)
            imageDownloads = new HashSet<NativeImageDownload>();

        NativeImageDownload imageDownload = new NativeImageDownload(url, view, width, height);
        imageDownloads.add(imageDownload);
    }

    /**
     * Makes the popup content focusable in touch mode so it receives key events. Back key down
     * clears popupVisible, dismisses and returns true to consume the event; any other key, and the
     * back key's up event, return false and pass on.
     */
    private void setBackKeyListener() {
        Utility.showInfoLog("vmax", "native icon ad setBackKeyListnrToPopup");

        if (popupWindow != null) {
            popupWindow.setFocusable(true);
            popupWindow.getContentView().setFocusableInTouchMode(true);
            popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        popupVisible = false;
                        dismissExpandView();
                        return true;
                    } else {
                        Utility.showInfoLog("vmax", "dismiss");
                        return false;
                    }
                }

            });
        }
    }

    /**
     * Finds an image tagged "AdChoiceImage" under vw and makes it open a fixed privacy page with
     * ACTION_VIEW. This happens only when IntentUtils reports a browser and an activity able to
     * handle the URL; otherwise the click does nothing.
     */
    private void bindAdChoiceClick(View vw) {
        try {
            ImageView adChoiceButton = (ImageView) vw.findViewWithTag("AdChoiceImage");
            if (adChoiceButton != null) {
                adChoiceButton.setClickable(true);
                adChoiceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "http://info.yahoo.com/privacy/us/yahoo/relevantads.html";
                        if (!TextUtils.isEmpty(url) && IntentUtils.isBrowserAvailable(context) && IntentUtils.isIntentActivityAvailable(context, url)) {
                            Uri clickUri = Uri.parse(url);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(clickUri.toString()));
                            context.startActivity(i);
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the popup in the non-engine path. Clickable views are registered on the first show
     * only, except for "flurry", which re-registers on every show against the current
     * orientation's container.
     */
    private void showIconPopup() {
        if (nativeAd != null) {
            if (!(VmaxAdView.isUnityPresent || VmaxAdView.isCocos2dPresent)) {
                Utility.showDebugLog("vmax","calling showPopup");
                displayPopup();
                if (!isPopupShown || (adPartner != null && adPartner.equals("flurry"))) {
                    isPopupShown = true;
                    registerClickableViews();
                }
            }
        }
    }

    /**
     * Engine-path counterpart of setNativeAd plus attachToContainer. It refuses the carousel ad
     * type, applies the custom background, resolves the same image data, inflates both layouts and
     * calls bindLayouts, which reports onAttachSuccess(null) once the downloads finish.
     */
    private void showAdPopup() {
        // The carousel type is refused after 1000 ms on a Handler bound to the calling thread's
        // Looper, so the failure callback arrives after this method returns.
        if (nativeAd.getAdType() != null && nativeAd.getAdType().equalsIgnoreCase("Inmobi Carousel")) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (nativeAd != null) {
                            nativeAd.unregisterView(adView);
                        }
                        if (nativeViewListener != null) {
                            nativeViewListener.onAttachFailed("Cannot Render Inmobi carousel Ads in Vmax Icon format");
                        }
                    } catch (Exception e) {
                    }
                }
            }, 1000);
        } else {
            // With no custom style the background becomes an empty ColorDrawable, and a non-empty
            // custom name uses that style's identifier; an empty custom name leaves the background
            // unchanged.
            if (popupWindow != null) {
                if (customStyleName == null) {
                    popupWindow.setBackgroundDrawable(new ColorDrawable());
                } else if (customStyleName != null && !customStyleName.equals("")) {
                    Utility.showInfoLog("vmax","Set custom Unity icon style");
                    popupWindow.setBackgroundDrawable(new ColorDrawable(adView.getContext().getResources().getIdentifier(customStyleName, "style", adView.getContext().getPackageName())));
                }
            }


            try {
                // Same imageType rule as attachToContainer; the failure path unregisters adView
                // and names the missing element in onAttachFailed.
                if (imageType.equals("imageIcon") && nativeAd.getIconImage() != null && nativeAd.getIconImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getIconImage().getUrl())) {
                    portraitImageData[0] = nativeAd.getIconImage().getUrl();
                    portraitImageData[1] = 48;
                    portraitImageData[2] = 48;
                } else if (imageType.equals("imageMain") && nativeAd.getMainImage() != null && nativeAd.getMainImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMainImage().getUrl())) {
                    portraitImageData[0] = nativeAd.getMainImage().getUrl();
                    portraitImageData[1] = 320;
                    portraitImageData[2] = 200;
                } else if (imageType.equals("imageMedium") && nativeAd.getMediumImage() != null && nativeAd.getMediumImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMediumImage().getUrl())) {
                    portraitImageData[0] = nativeAd.getMediumImage().getUrl();
                    portraitImageData[1] = 320;
                    portraitImageData[2] = 200;
                } else {
                    if (nativeAd != null) {
                        nativeAd.unregisterView(adView);
                    }
                    if (nativeViewListener != null)
                        nativeViewListener.onAttachFailed("Cannot display " + imageType + " ,Insufficient native elements.");
                    return;
                }
                prepareIconImage();

                if (nativeAd.getMainImage() != null && nativeAd.getMainImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMainImage().getUrl())) {
                    landscapeImageData[0] = nativeAd.getMainImage().getUrl();
                    landscapeImageData[1] = 320;
                    landscapeImageData[2] = 200;
                }

                try {
                    if (mediaViewAvailable) {
                        portraitFbMedia = nativeAd.getMediaView();
                        landscapeFbMedia = nativeAd.getMediaView();
                    } else {
                        portraitFbMedia = null;
                        landscapeFbMedia = null;
                    }
                } catch (Exception ex) {
                    portraitFbMedia = null;
                    landscapeFbMedia = null;
                }
                if (adPartner != null) {
                    if (adPartner.equals("Vmax")) {
                        if (nativeAd.getMediaView() != null) {
                            portraitVideo = (VmaxNativeMediaView) nativeAd.getMediaView();
                            landscapeVideo = (VmaxNativeMediaView) nativeAd.getMediaView();
                            portraitVideo.setVmaxNativeVideoViewListener(new VmaxNativeMediaView.VmaxNativeVideoViewListener() {
                                @Override
                                public void didVideoInteracted() {
                                    Utility.showInfoLog("vmax", "didVideoInteracted");
                                }

                                @Override
                                public void onVideoMaximised() {
                                    dismissExpandView();
                                    portraitVideo.handleResumeVideo();
                                }

                                @Override
                                public void onVideoMinimized() {
                                    Utility.showInfoLog("vmax", "onVideoMinimized");
                                    if (VmaxAdView.isUnityPresent) {
                                        showUnityNativeIconAd();
                                    } else if (VmaxAdView.isCocos2dPresent) {
                                        showCocos2dNativeIconAd();
                                    } else {
                                        showIconPopup();
                                    }
                                }
                            });
                            landscapeVideo.setVmaxNativeVideoViewListener(new VmaxNativeMediaView.VmaxNativeVideoViewListener() {
                                @Override
                                public void didVideoInteracted() {
                                    Utility.showInfoLog("vmax", "didVideoInteracted");
                                }

                                @Override
                                public void onVideoMaximised() {
                                    dismissExpandView();
                                    landscapeVideo.handleResumeVideo();
                                }

                                @Override
                                public void onVideoMinimized() {
                                    Utility.showInfoLog("vmax", "onVideoMinimized");
                                    if (VmaxAdView.isUnityPresent) {
                                        showUnityNativeIconAd();
                                    } else if (VmaxAdView.isCocos2dPresent) {
                                        showCocos2dNativeIconAd();
                                    } else {
                                        showIconPopup();
                                    }
                                }
                            });
                        }
                    }
                }
                if (portraitFbMedia != null && landscapeFbMedia != null) {
                    Utility.showInfoLog("vmax", "get fb media image");
                } else {
                    if (landscapeImageData[0] == null && nativeAd.getMediumImage() != null && nativeAd.getMediumImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMediumImage().getUrl())) {
                        Utility.showInfoLog("vmax", "get other image");
                        landscapeImageData[0] = nativeAd.getMediumImage().getUrl();
                        landscapeImageData[1] = 320;
                        landscapeImageData[2] = 200;
                    }
                }

                adTitle = nativeAd.getTitle();
                adCta = nativeAd.getCtaText();
                if (nativeAd.getAdChoiceImage() != null && nativeAd.getAdChoiceImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceImage().getUrl())) {
                    adChoiceImageData[0] = nativeAd.getAdChoiceImage().getUrl();
                    adChoiceImageData[1] = 15;
                    adChoiceImageData[2] = 15;
                }
                adDescription = nativeAd.getDescription();

                LayoutInflater inflater = (LayoutInflater) adView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Same size thresholds as attachToContainer. Both layouts are inflated again on
                // every call, replacing earlier ones along with their bound views.
                if (deviceWidth <= 480 && deviceHeight <= 480) {
                    isLargePortrait = false;
                    Utility.showInfoLog("vmax", "Load 240x320 icon popup Ad");
                    portraitLayout = (RelativeLayout) inflater.inflate(adView.getContext().getResources().getIdentifier("vmax_icon", "layout", adView.getContext().getPackageName()), null);
                } else {
                    isLargePortrait = true;
                    Utility.showInfoLog("vmax", "Load 320x480 icon popup Ad");
                    portraitLayout = (RelativeLayout) inflater.inflate(adView.getContext().getResources().getIdentifier("vmax_icon_480", "layout", adView.getContext().getPackageName()), null);
                }
                if (landscapeWidth >= 480 && landscapeHeight <= 800) {
                    Utility.showInfoLog("vmax", "Load 320x240 icon popup Ad");
                    isLargeLandscape = false;
                    landscapeLayout = (RelativeLayout) inflater.inflate(adView.getContext().getResources().getIdentifier("vmax_icon_landscape", "layout", adView.getContext().getPackageName()), null);
                } else {
                    Utility.showInfoLog("vmax", "Load 480x320 icon popup Ad");
                    isLargeLandscape = true;
                    landscapeLayout = (RelativeLayout) inflater.inflate(adView.getContext().getResources().getIdentifier("vmax_icon_480_landscape", "layout", adView.getContext().getPackageName()), null);
                }

                bindLayouts(portraitLayout, landscapeLayout);

            } catch (Exception ex) {
                if (nativeAd != null) {
                    nativeAd.unregisterView(adView);
                }
                if (nativeViewListener != null)
                    nativeViewListener.onAttachFailed(ex.getMessage());
            }
        }
    }

    /**
     * Picks the layout for the current orientation, lays out media only when the popup is not
     * already showing, then schedules the show and wires the back key. If the orientation is
     * neither landscape nor portrait, the content view stays as it was.
     */
    private void displayPopup() {
        try {
            Utility.showInfoLog("vmax","Inside showPopUp");
            if (popupWindow != null) {
                // Orientation is read from adView's current configuration at call time, so it
                // follows the device after a rotation.
                if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (!popupWindow.isShowing()) {
                        setMediaLayout();
                    }
                    popupWindow.setContentView(landscapeLayout);
                } else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (!popupWindow.isShowing()) {
                        setMediaLayout();
                    }
                    popupWindow.setContentView(portraitLayout);
                }

                // The show is deferred inside showPopupWindow, so isShowing is still false right
                // after this returns; a second call before the delay ends runs setMediaLayout
                // again.
                showPopupWindow();
                // The key listener attaches to the content view just set, so it has to follow
                // setContentView.
                setBackKeyListener();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the popup centred over adView after a 100 ms delay. When adView's context is an
     * Activity, the show is skipped if that Activity is finishing or, from API 17, destroyed.
     * popupVisible becomes true only if showAtLocation does not throw.
     */
    private void showPopupWindow() {
        try {
            Handler handler;
            Context context = adView.getContext();
            Context targetContext = null;

            // A MutableContextWrapper lets adView's context be swapped, and unwrapping it reaches
            // the Activity currently behind it.
            if (context instanceof MutableContextWrapper) {
                targetContext = ((MutableContextWrapper) context).getBaseContext();
            } else {
                targetContext = adView.getContext();
            }

            if (targetContext instanceof Activity) {
                // The weak reference is read only within this call; the posted Runnable captures
                // this object, not the reference.
                WeakReference<Activity> contextActivityWeakReference = new WeakReference<Activity>((Activity) targetContext);
                boolean isTargetActivityFinished = false;

                // Activity.isDestroyed exists only from JELLY_BEAN_MR1, so older devices rely on
                // isFinishing alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    isTargetActivityFinished = contextActivityWeakReference.get().isDestroyed();
                }

                Utility.showInfoLog("vmax","WeakReference Activity isTargetActivityFinished: " + isTargetActivityFinished);

                if (contextActivityWeakReference.get() != null && !contextActivityWeakReference.get().isFinishing() && !isTargetActivityFinished) {
                    Utility.showInfoLog("vmax","WeakReference Activity.");
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // showAtLocation needs adView attached to a window; an exception
                                // here is only logged and leaves popupVisible unchanged.
                                popupWindow.showAtLocation(adView, Gravity.CENTER, 0, 0);
                                popupVisible = true;
                            } catch (Exception ex) {
                                Utility.showInfoLog("vmax", "WeakReference icon Popup showAtLocation ." + ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    }, 100);
                } else {
                    Utility.showInfoLog("vmax", "Cannot show icon PopUp on finish of Activity.");
                }
            } else {
                // Non-Activity contexts get the same delayed show without the lifecycle check.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            popupWindow.showAtLocation(adView, Gravity.CENTER, 0, 0);
                            popupVisible = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 100);
            }
        } catch (Exception ex) {
            Utility.showInfoLog("vmax", "WeakReference icon: " + ex.getMessage());
        }
    }

    /**
     * Decides what fills the media area for the current orientation. A "CONTENT_AD" shows the
     * description and hides media and images in both layouts. Otherwise the description is hidden
     * and the first matching case places a media-view partner view, a reflectively fetched primary
     * view, a Vmax video or the static images. Each moved view is first detached, since Android
     * throws IllegalStateException when adding a view that already has a parent.
     */
    private void setMediaLayout() {
        Utility.showInfoLog("vmax","setMediaLayout");
        try {
            if (nativeAd.getAdType() != null && nativeAd.getAdType().equals("CONTENT_AD")) {
                portraitDesc.setVisibility(View.VISIBLE);
                landscapeDesc.setVisibility(View.VISIBLE);
                portraitMediaView.setVisibility(View.GONE);
                landscapeMediaView.setVisibility(View.GONE);
                portraitImage.setVisibility(View.GONE);
                landscapeImage.setVisibility(View.GONE);
            } else {
                portraitDesc.setVisibility(View.GONE);
                landscapeDesc.setVisibility(View.GONE);
                // Needs both media objects and both holders; only the holder for the current
                // orientation is filled, and the other keeps its previous children.
                if (adPartner != null && adPartner.equals("facebook") && portraitFbMedia != null && portraitMediaView != null && landscapeMediaView != null && landscapeFbMedia != null) {
                    try {
                        if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            View view = null;
                            view = (View) portraitFbMedia;
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }

                            // removeAllViews clears whatever the holder showed before, such as a
                            // view placed there on an earlier show.
                            portraitMediaView.removeAllViews();
                            portraitMediaView.addView((RelativeLayout) portraitFbMedia);

                            // setAutoplay(true) is invoked by reflection on mediaViewInstance, the
                            // object created in the constructor.
                            Class[] lParam = new Class[1];
                            lParam[0] = boolean.class;
                            Method method = mediaViewClass.getDeclaredMethod("setAutoplay", lParam);
                            method.invoke(mediaViewInstance, true);
                            portraitMediaView.setVisibility(View.VISIBLE);
                        } else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            View view = null;
                            view = (View) landscapeFbMedia;
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }

                            landscapeMediaView.removeAllViews();
                            landscapeMediaView.addView((RelativeLayout) landscapeFbMedia);

                            Class[] lParam = new Class[1];
                            lParam[0] = boolean.class;
                            Method method = mediaViewClass.getDeclaredMethod("setAutoplay", lParam);
                            method.invoke(mediaViewInstance, true);
                            landscapeMediaView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (adPartner != null && adPartner.equals("inmobi") && portraitMediaView != null && landscapeMediaView != null) {
                    try {
                        // The class is looked up on every call. When it is absent, inmobiClass is
                        // null, the reflective lookup below throws, and the inner catch only logs
                        // it, leaving the holder unchanged.
                        inmobiClass = Class.forName("com.inmobi.ads.InMobiNative");
                        inmobiAvailable = true;
                    } catch (Exception ex) {
                        Utility.showInfoLog("vmax", "VmaxNativeContentStream check mediaview class exception: " + ex.getMessage());
                        inmobiAvailable = false;
                        inmobiClass = null;
                    }

                    try {
                        // inmobiNative is null when the lookup failed; otherwise it is the ad's
                        // native object, used as the receiver below.
                        inmobiNative = inmobiAvailable ? nativeAd.getNativeAdObject() : null;

                        if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            try {
                                View view = null;

                                Class[] lParam = new Class[4];
                                lParam[0] = Context.class;
                                lParam[1] = View.class;
                                lParam[2] = ViewGroup.class;
                                lParam[3] = int.class;
                                // getPrimaryViewOfWidth receives the context, the layout root, the
                                // holder and the holder's current width in pixels, and its result
                                // replaces the holder's children.
                                Method method = inmobiClass.getDeclaredMethod("getPrimaryViewOfWidth", lParam);
                                view = (View) method.invoke(inmobiNative, context, portraitContainer, portraitMediaView, portraitMediaView.getWidth());
                                Utility.showInfoLog("vmax", "Inmobi media view to layout");

                                // Remove view from parent if present
                                if (view.getParent() != null) {
                                    ((ViewGroup) view.getParent()).removeView(view);
                                }

                                portraitMediaView.removeAllViews();
                                portraitMediaView.addView(view);
                                portraitMediaView.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            try {
                                View view = null;
                                Class[] lParam = new Class[4];
                                lParam[0] = Context.class;
                                lParam[1] = View.class;
                                lParam[2] = ViewGroup.class;
                                lParam[3] = int.class;
                                Method method = inmobiClass.getDeclaredMethod("getPrimaryViewOfWidth", lParam);
                                view = (View) method.invoke(inmobiNative, context, landscapeContainer, landscapeMediaView, landscapeMediaView.getWidth());
                                Utility.showInfoLog("vmax", "Inmobi media view to layout");

                                // Remove view from parent if present
                                if (view.getParent() != null) {
                                    ((ViewGroup) view.getParent()).removeView(view);
                                }

                                landscapeMediaView.removeAllViews();
                                landscapeMediaView.addView((RelativeLayout) view);
                                landscapeMediaView.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (adPartner != null && adPartner.equals("Vmax") && portraitVideo != null && portraitMediaView != null && landscapeMediaView != null && landscapeVideo != null) {
                    // For "Vmax" the video is detached, resumed, re-added to the holder for the
                    // current orientation and given focus.
                    try {
                        if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            Utility.showInfoLog("vmax", "add vmax media view to portrait layout");

                            View view = portraitVideo;
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }

                            // Resuming before re-adding keeps playback going in the new holder;
                            // the dismiss listener paused it when the popup last closed.
                            portraitVideo.handleResumeVideo();

                            portraitMediaView.removeAllViews();
                            portraitMediaView.addView(portraitVideo);
                            portraitVideo.requestFocus();
                            portraitMediaView.setVisibility(View.VISIBLE);
                        } else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            Utility.showInfoLog("vmax", "add vmax media view to landscape layout");

                            View view = landscapeVideo;
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }

                            landscapeVideo.handleResumeVideo();

                            landscapeMediaView.removeAllViews();
                            landscapeMediaView.addView(landscapeVideo);
                            landscapeVideo.requestFocus();
                            landscapeMediaView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Utility.showInfoLog("vmax","Exception in popup: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    // Static images are only made visible here; bindLayouts already queued their
                    // downloads.
                    if (portraitImage != null && landscapeImageData[0] != null) {
                        portraitImage.setVisibility(View.VISIBLE);
                    }

                    if (landscapeImage != null && landscapeImageData[0] != null) {
                        landscapeImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            Utility.showInfoLog("vmax","Exception in popup: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Landscape-only variant used by onOrientationChangedToLandscape: the same content-ad rule,
     * then the media-view partner or Vmax video moves into the landscape holder. It has no
     * reflective primary-view case, and its static-image fallback queues the large image again
     * into imageDownloads before showing both image views.
     */
    private void setLandscapeMediaLayout() {
        try {
            if (nativeAd.getAdType() != null && nativeAd.getAdType().equals("CONTENT_AD")) {
                portraitDesc.setVisibility(View.VISIBLE);
                landscapeDesc.setVisibility(View.VISIBLE);
                portraitMediaView.setVisibility(View.GONE);
                landscapeMediaView.setVisibility(View.GONE);
                portraitImage.setVisibility(View.GONE);
                landscapeImage.setVisibility(View.GONE);
            } else {
                portraitDesc.setVisibility(View.GONE);
                landscapeDesc.setVisibility(View.GONE);
                // Same two-media, two-holder condition as setMediaLayout, though only the
                // landscape object is moved.
                if (adPartner != null && adPartner.equals("facebook") && portraitFbMedia != null && portraitMediaView != null && landscapeMediaView != null && landscapeFbMedia != null) {
                    try {
                        View view = null;
                        view = (View) landscapeFbMedia;
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        landscapeMediaView.removeAllViews();
                        landscapeMediaView.addView((RelativeLayout) landscapeFbMedia);
                        Class[] lParam = new Class[1];
                        lParam[0] = boolean.class;
                        Method method = mediaViewClass.getDeclaredMethod("setAutoplay", lParam);
                        method.invoke(mediaViewInstance, true);
                        landscapeMediaView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (adPartner != null && adPartner.equals("Vmax") && landscapeMediaView != null && landscapeVideo != null) {
                    try {
                        Utility.showInfoLog("vmax", "add vmax media view to landscape layout");

                        View view = landscapeVideo;
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }

                        landscapeVideo.handleResumeVideo();

                        landscapeMediaView.removeAllViews();
                        landscapeMediaView.addView(landscapeVideo);
                        landscapeVideo.requestFocus();
                        landscapeMediaView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (portraitImage != null && landscapeImageData[0] != null) {
                        queueImageDownload((String) landscapeImageData[0], portraitImage, (Integer) landscapeImageData[1], (Integer) landscapeImageData[2]);
                        portraitImage.setVisibility(View.VISIBLE);
                    }

                    if (landscapeImage != null && landscapeImageData[0] != null) {
                        queueImageDownload((String) landscapeImageData[0], landscapeImage, (Integer) landscapeImageData[1], (Integer) landscapeImageData[2]);
                        landscapeImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Portrait-only variant used by onOrientationChangedToPortrait, mirroring
     * setLandscapeMediaLayout for the portrait holder and portraitVideo.
     */
    private void setPortraitMediaLayout() {
        try {
            if (nativeAd.getAdType() != null && nativeAd.getAdType().equals("CONTENT_AD")) {
                portraitDesc.setVisibility(View.VISIBLE);
                landscapeDesc.setVisibility(View.VISIBLE);
                portraitMediaView.setVisibility(View.GONE);
                landscapeMediaView.setVisibility(View.GONE);
                portraitImage.setVisibility(View.GONE);
                landscapeImage.setVisibility(View.GONE);
            } else {
                portraitDesc.setVisibility(View.GONE);
                landscapeDesc.setVisibility(View.GONE);
                // The portrait media object is moved into the portrait holder, and setAutoplay is
                // again called on mediaViewInstance.
                if (adPartner != null && adPartner.equals("facebook") && portraitFbMedia != null && portraitMediaView != null && landscapeMediaView != null && landscapeFbMedia != null) {
                    try {
                        View view = null;
                        view = (View) portraitFbMedia;
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        portraitMediaView.removeAllViews();
                        portraitMediaView.addView((RelativeLayout) portraitFbMedia);
                        Class[] lParam = new Class[1];
                        lParam[0] = boolean.class;
                        Method method = mediaViewClass.getDeclaredMethod("setAutoplay", lParam);
                        method.invoke(mediaViewInstance, true);
                        portraitMediaView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (adPartner != null && adPartner.equals("Vmax") && portraitVideo != null && portraitMediaView != null) {
                    try {
                        Utility.showInfoLog("vmax", "add vmax media view to portrait layout");

                        View view = portraitVideo;
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }

                        portraitVideo.handleResumeVideo();

                        portraitMediaView.removeAllViews();
                        portraitMediaView.addView(portraitVideo);
                        portraitVideo.requestFocus();
                        portraitMediaView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (portraitImage != null && landscapeImageData[0] != null) {
                        queueImageDownload((String) landscapeImageData[0], portraitImage, (Integer) landscapeImageData[1], (Integer) landscapeImageData[2]);
                        portraitImage.setVisibility(View.VISIBLE);
                    }

                    if (landscapeImage != null && landscapeImageData[0] != null) {
                        queueImageDownload((String) landscapeImageData[0], landscapeImage, (Integer) landscapeImageData[1], (Integer) landscapeImageData[2]);
                        landscapeImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers the current orientation's layout root with the ad as both the ad view and the
     * media container. For "flurry", the tagged close button under that root is also bound. An
     * orientation other than portrait or landscape registers nothing.
     */
    private void registerClickableViews() {
        try {
            Utility.showDebugLog("vmax","VmaxADView=== " + adView);
            if (adPartner != null && adPartner.equals("facebook")) {
                if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    List<View> clickableViews = new ArrayList<View>();
                    // Both CTA buttons go into the list whenever the portrait CTA exists, even
                    // though only one layout is registered at a time.
                    if (portraitCtaButton != null) {
                        clickableViews.add(portraitCtaButton);
                        clickableViews.add(landscapeCtaButton);
                    }
                    if (nativeAd == null)
                        return;
                    // The same container is passed as both the ad view and the media view
                    // argument.
                    nativeAd.registerViewForInteraction(adView, portraitContainer, portraitContainer, clickableViews);
                } else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    List<View> clickableViews = new ArrayList<View>();
                    if (portraitCtaButton != null) {
                        clickableViews.add(portraitCtaButton);
                        clickableViews.add(landscapeCtaButton);
                    }
                    if (nativeAd == null)
                        return;
                    nativeAd.registerViewForInteraction(adView, landscapeContainer, landscapeContainer, clickableViews);
                }
            } else {
                List<View> clickableViews = new ArrayList<View>();
                if (portraitCtaButton != null) {
                    clickableViews.add(portraitCtaButton);
                    clickableViews.add(landscapeCtaButton);
                }
                if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (nativeAd != null) {
                        nativeAd.registerViewForInteraction(adView, portraitContainer, portraitContainer, clickableViews);
                    }
                    if (adPartner != null && adPartner.equals("flurry")) {
                        bindCloseButton(portraitContainer);
                    }
                } else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (nativeAd != null) {
                        nativeAd.registerViewForInteraction(adView, landscapeContainer, landscapeContainer, clickableViews);
                    }
                    if (adPartner != null && adPartner.equals("flurry")) {
                        bindCloseButton(landscapeContainer);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the popup, which runs the constructor's dismiss listener when the popup is
     * showing. popupVisible is not changed here, so the user-driven close paths clear it
     * themselves.
     */
    public void dismissExpandView() {
        Utility.showInfoLog("vmax", "native icon ad dismissExpandView");
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Returns the flag kept by showPopupWindow, the close paths and setIsPopupVisibleOnScreen, not
     * the PopupWindow's own isShowing.
     */
    public boolean isPopupVisibleOnScreen() {
        return popupVisible;
    }

    /**
     * Rebuilds a showing popup for the orientation now in the configuration: dismiss, lay out
     * media, swap in a custom ad choice icon when the ad has an action URL, set the content,
     * re-register for "flurry", then show again after the usual delay.
     */
    public void onConfigurationChanged() {
        Utility.showInfoLog("vmax","onConfigurationChanged icon");
        Utility.showInfoLog("vmax", "onConfigurationChanged icon res config orien: " + adView.getContext().getResources().getConfiguration().orientation);

        // Set even when no popup is showing. The dismiss below runs the listener, which clears the
        // flag again unless a fullscreen video made it return early.
        configChanging = true;
        if (adView != null && nativeAd != null && popupWindow != null) {
            // Only a showing popup is rebuilt; a hidden one picks up the new orientation the next
            // time displayPopup runs.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Utility.showInfoLog("vmax","onConfigurationChanged landscape");
                    setMediaLayout();

                    // With an action URL, the vmax_adchoice_action image is shown and the standard
                    // ad choice row is hidden; that image view is used without a null check, so
                    // the layout must contain it.
                    String adchoiceUrl = nativeAd.getAdChoiceActionUrl();
                    if (adchoiceUrl != null && !TextUtils.isEmpty(adchoiceUrl)) {
                        ImageView customLandAdChoice;
                        LinearLayout landAdChoiceLayout;

                        customLandAdChoice = (ImageView) landscapeLayout.findViewById(context.getResources().getIdentifier("vmax_adchoice_action", "id", context.getPackageName()));
                        customLandAdChoice.setVisibility(View.VISIBLE);
                        landAdChoiceLayout = (LinearLayout) landscapeLayout.findViewById(context.getResources().getIdentifier("vmax_adChoiceLayout", "id", context.getPackageName()));
                        if (landAdChoiceLayout != null) {
                            landAdChoiceLayout.setVisibility(View.GONE);
                        }
                    }

                    // The content is replaced after the dismiss and before the delayed show, so
                    // the new layout is what appears.
                    popupWindow.setContentView(landscapeLayout);

                    // For "flurry", clicks, the ad choice tag and the close tag are bound again on
                    // the layout just set.
                    if (adPartner != null && adPartner.equals("flurry")) {
                        registerClickableViews();
                        bindAdChoiceClick(landscapeLayout);
                        bindCloseButton(landscapeLayout);
                    }
                } else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Utility.showInfoLog("vmax","onConfigurationChanged portrait");
                    setMediaLayout();

                    String adchoiceUrl = nativeAd.getAdChoiceActionUrl();
                    if (adchoiceUrl != null && !TextUtils.isEmpty(adchoiceUrl)) {
                        ImageView customPortAdChoice;
                        LinearLayout portAdChoiceLayout;
                        customPortAdChoice = (ImageView) portraitLayout.findViewById(context.getResources().getIdentifier("vmax_adchoice_action", "id", context.getPackageName()));
                        customPortAdChoice.setVisibility(View.VISIBLE);
                        portAdChoiceLayout = (LinearLayout) portraitLayout.findViewById(context.getResources().getIdentifier("vmax_adChoiceLayout", "id", context.getPackageName()));
                        if (portAdChoiceLayout != null) {
                            portAdChoiceLayout.setVisibility(View.GONE);
                        }
                    }

                    popupWindow.setContentView(portraitLayout);
                    if (adPartner != null && adPartner.equals("flurry")) {
                        registerClickableViews();
                        bindAdChoiceClick(portraitLayout);
                        bindCloseButton(portraitLayout);
                    }
                } else {
                    // With an undefined orientation the popup stays dismissed and is not shown
                    // again.
                    return;
                }
                // Shows again after the 100 ms delay and re-attaches the back key listener to the
                // new content view.
                showPopupWindow();
                setBackKeyListener();
            }
        }
    }

    /**
     * Caller-driven variant that forces the landscape layout whatever the configuration says;
     * unlike onConfigurationChanged, it leaves the ad choice views and click registration alone.
     */
    public void onOrientationChangedToLandscape() {
        Utility.showInfoLog("vmax","onOrientationChangedToLandscape icon");
        configChanging = true;
        if (adView != null && nativeAd != null && popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                Utility.showInfoLog("vmax","onOrientationChangedToLandscape Popup");
                setLandscapeMediaLayout();
                popupWindow.setContentView(landscapeLayout);
                showPopupWindow();
                setBackKeyListener();
            }
        }
    }

    /**
     * Portrait counterpart of onOrientationChangedToLandscape: only a showing popup is dismissed,
     * relaid out with setPortraitMediaLayout and shown again.
     */
    public void onOrientationChangedToPortrait() {
        Utility.showInfoLog("vmax","onOrientationChangedToPortrait icon");
        configChanging = true;
        if (adView != null && nativeAd != null && popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                Utility.showInfoLog("vmax","onOrientationChangedToPortrait Popup");
                setPortraitMediaLayout();
                popupWindow.setContentView(portraitLayout);
                showPopupWindow();
                setBackKeyListener();
            }
        }
    }

    /**
     * Prepares the popup only when isCocos2dPresent is set; it builds layouts and reports the
     * attach result, but showing is left to showCocos2dNativeIconAd.
     */
    public void setCocos2dNativeAd() {
        if (VmaxAdView.isCocos2dPresent) {
            showAdPopup();
        }
    }

    /**
     * Stores the style both for an immediate background change and for later showAdPopup calls.
     * Null or empty falls back to the default style identifier here, while showAdPopup treats a
     * null name as a plain ColorDrawable.
     */
    public void setIconStyleName(String style) {
        styleName = style;
        customStyleName = style;
        if (popupWindow != null) {
            if (styleName != null && !styleName.equals("")) {
                Utility.showInfoLog("vmax","Set custom icon style");
                popupWindow.setBackgroundDrawable(new ColorDrawable(adView.getContext().getResources().getIdentifier(styleName, "style", adView.getContext().getPackageName())));
            } else {
                popupWindow.setBackgroundDrawable(new ColorDrawable(adView.getContext().getResources().getIdentifier("vmax_iconPopup", "style", adView.getContext().getPackageName())));
            }
        }
    }

    /**
     * Read only when setNativeAd or showAdPopup runs, so it must be set before them; for example
     * "imageMedium" gives a 300x250 dp thumbnail.
     */
    public void setImageElement(String element) {
        imageType = element;
    }

    /**
     * Overrides the visibility flag without showing or dismissing anything.
     */
    public void setIsPopupVisibleOnScreen(boolean flag) {
        this.popupVisible = flag;
    }

    /**
     * Entry point for the non-engine path; it does nothing when either engine flag is set. It
     * sizes the thumbnail from imageType and builds a RelativeLayout container of the same size
     * before calling attachToContainer.
     */
    public void setNativeAd() {
        try {
            if (!(VmaxAdView.isUnityPresent || VmaxAdView.isCocos2dPresent)) {
                // Carousel ads are refused with the same one-second delayed failure as in
                // showAdPopup.
                if (nativeAd.getAdType() != null && nativeAd.getAdType().equalsIgnoreCase("Inmobi Carousel")) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (nativeAd != null) {
                                    nativeAd.unregisterView(adView);
                                }
                                if (nativeViewListener != null) {
                                    nativeViewListener.onAttachFailed("Cannot Render Inmobi carousel Ads in Vmax Icon format");
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 1000);
                } else {
                    // Sizes in dp: imageMain 1200x628, imageMedium 300x250, and imageIcon or any
                    // unknown value 80x80. For example "imageMedium" becomes convertDpToPixel(300)
                    // by convertDpToPixel(250) for both the container and the thumbnail.
                    int width = 80;
                    int height = 80;

                    if (imageType.equals("imageMain")) {
                        width = 1200;
                        height = 628;
                    } else if (imageType.equals("imageMedium")) {
                        width = 300;
                        height = 250;

                    } else if (imageType.equals("imageIcon")) {
                        width = 80;
                        height = 80;
                    }

                    ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(Utility.convertDpToPixel(width), Utility.convertDpToPixel(height));
                    // A separate params object for the thumbnail, stored for bindLayouts, while
                    // the container keeps its own instance.
                    imageLayoutParams = new ViewGroup.LayoutParams(Utility.convertDpToPixel(width), Utility.convertDpToPixel(height));
                    RelativeLayout container = new RelativeLayout(context);
                    container.setLayoutParams(lParams);
                    // attachToContainer reports its own failures; this catch covers the sizing and
                    // container creation above it.
                    attachToContainer(container);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (nativeAd != null) {
                nativeAd.unregisterView(adView);
            }
            if (nativeViewListener != null)
                nativeViewListener.onAttachFailed(ex.getMessage());
        }
    }

    /**
     * Must be set before setNativeAd or the engine setup methods. Without it no attach result is
     * reported, and onTaskDone also skips handleAttachSuccess.
     */
    public void setNativeViewListener(NativeViewListener nativeViewListener) {
        this.nativeViewListener = nativeViewListener;
    }

    /**
     * Prepares the popup only when isUnityPresent is set; showing is left to
     * showUnityNativeIconAd.
     */
    public void setUnityNativeAd() {
        if (VmaxAdView.isUnityPresent) {
            showAdPopup();
        }
    }

    /**
     * Shows the popup in the isCocos2dPresent path, telling the ad through handlePopupShow on
     * every show. displayPopup uses the layouts built by setCocos2dNativeAd, so that call must
     * come first.
     */
    public void showCocos2dNativeIconAd() {
        if (nativeAd != null) {
            if (VmaxAdView.isCocos2dPresent) {
                if (nativeAd != null) {
                    nativeAd.handlePopupShow();
                }
                displayPopup();
                // isPopupShown is shared with showIconPopup and showUnityNativeIconAd, so
                // registration happens once per object whichever path shows first, with no
                // per-show exception for "flurry" here.
                if (!isPopupShown) {
                    isPopupShown = true;
                    registerClickableViews();
                }
            }
        }
    }

    /**
     * Shows the popup in the isUnityPresent path, like showCocos2dNativeIconAd: handlePopupShow on
     * every show, then displayPopup over the layouts built by setUnityNativeAd.
     */
    public void showUnityNativeIconAd() {
        if (nativeAd != null) {
            if (VmaxAdView.isUnityPresent) {
                if (nativeAd != null) {
                    nativeAd.handlePopupShow();
                }
                displayPopup();
                if (!isPopupShown) {
                    isPopupShown = true;
                    registerClickableViews();
                }
            }
        }
    }
}
