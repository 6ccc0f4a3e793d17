// Stand-in for the VMAX ad SDK's ad view (com.dorvero.android.ads.api.VmaxAdView; the SDK isn't
// served). There is no ad network here: the view keeps its settings, never receives an ad and
// stays in STATE_AD_NOT_REQUESTED, so the app shows its own house ads instead.
package com.dorvero.android.ads.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorvero.android.ads.common.VmaxAdListener;

public class VmaxAdView extends FrameLayout {

    /** Where an ad is in its life. */
    public enum AdState {
        STATE_AD_NOT_REQUESTED, STATE_AD_REQUESTED, STATE_AD_READY, STATE_AD_STARTED,
        STATE_AD_INTERACTED, STATE_AD_ERROR, STATE_AD_DISMISSED
    }

    private AdState adState = AdState.STATE_AD_NOT_REQUESTED;
    private String adSpotId;
    private int refreshRate;
    private VmaxAdListener adListener;

    public VmaxAdView(Context context) {
        super(context);
    }

    public VmaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSpotId(String adSpotId) {
        this.adSpotId = adSpotId;
    }

    public void setRefreshRate(int seconds) {
        this.refreshRate = seconds;
    }

    public void setAdListener(VmaxAdListener listener) {
        this.adListener = listener;
    }

    public AdState getAdState() {
        return adState;
    }

    public void onDestroy() {
        adListener = null;
        adState = AdState.STATE_AD_DISMISSED;
    }
}
