// Stand-in for the VMAX ad SDK's listener (not served): the ad events an app may override.
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.exception.VmaxAdError;

public abstract class VmaxAdListener {

    public abstract void onAdReady(VmaxAdView adView);

    public abstract void onAdError(VmaxAdError error);

    public abstract void onAdClose();

    public abstract void onAdMediaEnd(boolean completed, long viewTime);

    public void onAdClick() {
    }

    public void onAdView(int status) {
    }
}
