/*
 * Carries one ad slot between the picker and the screen: an optional VmaxAdView, a position, and
 * an untyped payload that HouseAdPicker fills with an AdPlacement and casts back when refreshing.
 */
package com.velsalin.rolo.houseads;

import com.dorvero.android.ads.api.VmaxAdView;

/**
 * An ad holder encapsulation of the adView
 */
public class AdHolder {
    VmaxAdView view;
    Object payload;
    boolean loaded = false;
    int position = 0;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setView(VmaxAdView view) {
        this.view = view;
    }

    public void setPayload(Object obj) {
        this.payload = obj;
    }

    public Object getPayload() {
        return this.payload;
    }
    public VmaxAdView getView() {
        return view;
    }
}
