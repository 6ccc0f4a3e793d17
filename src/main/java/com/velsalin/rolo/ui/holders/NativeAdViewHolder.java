/*
 * Binds a native ad row that shows a Vmax ad when one is loaded, and falls back to a house-ad card
 * when none is. The constructor resolves the fallback title, body, icon and ad container. It reads
 * the ad spot id, the refresh rate and a clickability flag from RemoteConfigManager and sets an ad
 * listener. bindAd is then called per bind with an AdHolder whose payload must be an AdPlacement.
 * It hands the Vmax view to the holder and checks the ad state. If no ad is ready, it hides the
 * Vmax view and shows the house ad, and for placement type 1 it adds click handling that either
 * records the ad id as viewed or, for id 1005, calls Utilities.openInviteOrPremium. applyBarStyles
 * paints the container with a gradient built from two remote-config colors.
 */
package com.velsalin.rolo.ui.holders;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.houseads.AdPlacement;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.util.Utilities;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.nativeads.NativeViewListener;

import java.util.Set;

public class NativeAdViewHolder extends AdViewHolder implements NativeViewListener {

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.native_ad_title);
        bodyView = (TextView) itemView.findViewById(R.id.native_ad_body);
        iconImage = (ImageView) itemView.findViewById(R.id.native_ad_icon);
        adUnitLayout = (RelativeLayout) itemView.findViewById(R.id.ad_unit);
        // When the remote flag is true, the icon, title, body and CTA views of the Vmax ad take
        // clicks themselves. When it is false, their clickable state is left as the layout set it.
        if(RemoteConfigManager.getInstance().getBoolean("vmax_clicks_enabled_in_all_view")){
            iconVmaxImage.setClickable(true);
            titleVmaxView.setClickable(true);
            bodyVmaxView.setClickable(true);
            ctaVmaxButton.setClickable(true);
        }
        String adSpotId = RemoteConfigManager.getInstance().getString("vmax_adspotidv6");
        vmaxAdView.setAdSpotId(adSpotId);
        // The remote value is a long and is cast to int, so a value outside the int range wraps
        // around rather than failing.
        int refreshRate = (int) RemoteConfigManager.getInstance().getLong("vmax_refresh_rate");
        vmaxAdView.setRefreshRate(refreshRate);
        vmaxAdView.setAdListener(new VmaxAdListener(){

            @Override
            public void onAdReady(VmaxAdView vmaxAdView) {
            }

            @Override
            public void onAdMediaEnd(boolean completed, long viewTime) {
            }

            @Override
            public void onAdError(VmaxAdError vmaxAdError) {
            }

            // Calls the default handling first, then logs an ad_clicked event to analytics.
            @Override
            public void onAdClick() {
                super.onAdClick();
                AnalyticsTracker.getInstance().trackEvent("ad_clicked");
            }

            @Override
            public void onAdClose() {
            }

            @Override
            public void onAdView(int status) {
                super.onAdView(status);

                // A status of 2 hides the whole Vmax view, so the row no longer shows the ad.
                // Other statuses change nothing here.
                if (status == 2) {
                    vmaxAdView.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Both native-attach callbacks are empty, so attach success or failure has no effect on this
     * row.
     */
    @Override
    public void onAttachSuccess(ViewGroup viewGroup) {

    }

    @Override
    public void onAttachFailed(String s) {

    }

    /**
     * Passes the activity to Utilities.openInviteOrPremium and does nothing else. It is called
     * only from the house-ad click path for id 1005.
     */
    private void hideKeyboard(final Activity act) {
        Utilities.openInviteOrPremium(act);
    }

    /**
     * Builds a left-to-right gradient from the adBgStartColor and adBgEndColor remote strings.
     * Color.parseColor throws IllegalArgumentException if either string is not a valid color, and
     * that would fail bindAd.
     */
    private void applyBarStyles(){
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] {Color.parseColor(RemoteConfigManager.getInstance().getString("adBgStartColor")),
                Color.parseColor(RemoteConfigManager.getInstance().getString("adBgEndColor"))});
        adUnitLayout.setBackground(gradient);
    }

    public void bindAd(AdHolder adHolder, final FragmentActivity act) {
        // Both casts assume the payload is an AdPlacement, and any other payload throws
        // ClassCastException here.
        final int adId = ((AdPlacement)adHolder.getPayload()).getAdId();
        int adType = ((AdPlacement)adHolder.getPayload()).getType();
        applyStyles();
        applyBarStyles();
        // The Vmax view is registered with the holder on every bind, whether or not an ad is
        // ready.
        adHolder.setView(vmaxAdView);
        // Only STARTED or READY counts as showing an ad at bind time.
        boolean isAdReady = (vmaxAdView.getAdState() == VmaxAdView.AdState.STATE_AD_STARTED || vmaxAdView.getAdState() == VmaxAdView.AdState.STATE_AD_READY);
        if(isAdReady){
            vmaxAdView.setVisibility(View.VISIBLE);
        }else {
            // Fallback path: the house-ad icon replaces the ad icon and the Vmax view is removed
            // from layout.
            iconImage.setImageResource(R.drawable.go_ad_free);
            vmaxAdView.setVisibility(View.GONE);
            // Only placement type 1 gets click handlers. For other types the fallback text is left
            // as it is and no listener is set here.
            if(adType == 1){
                // Only id 1005 gets the header and body strings. Other ids keep whatever text the
                // views already hold.
                if(adId == 1005){
                    titleView.setText(ApplicationNekt.getAppContext().getString(R.string.house_ad_pro_header));
                    bodyView.setText(ApplicationNekt.getAppContext().getString(R.string.house_ad_pro_body));
                }
                adUnitLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state is checked again at click time, and here INTERACTED also
                        // counts as ready, because an ad may load or be tapped after binding. When
                        // ready, the tap is only logged, so the house ad never acts over a live
                        // ad.
                        boolean ready = (vmaxAdView.getAdState() == VmaxAdView.AdState.STATE_AD_STARTED ||
                                vmaxAdView.getAdState() == VmaxAdView.AdState.STATE_AD_INTERACTED ||
                                vmaxAdView.getAdState() == VmaxAdView.AdState.STATE_AD_READY);
                        if(ready) {
                            Utilities.log(5, "============== Ad loaded, click ignored on ad layout " + adId);
                        }
                        else{
                            Utilities.log(5, "============== clicked tip action "+adId+" adstate "+vmaxAdView.getAdState());
                            // For any id except 1005, the id is added to the stored viewed-ads set
                            // as a string and the set is written back. If the stored set is null,
                            // nothing is recorded.
                            if (adId != 1005){
                                Set<String> ads = AppPreferences.getStringSet2("KEY_HOUSE_AD_VIEWED_LIST");
                                if(ads != null){
                                    ads.add(String.valueOf(adId));
                                    AppPreferences.putStringSet("KEY_HOUSE_AD_VIEWED_LIST", ads);
                                }
                            }
                            if (adId == 1005) {
                                hideKeyboard(act);
                            }
                        }
                    }
                });
                // The CTA button forwards its tap to the container's listener, so both take the
                // same path and both go through the readiness check.
                ctaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adUnitLayout.callOnClick();
                    }
                });
            }
        }

    }
}
