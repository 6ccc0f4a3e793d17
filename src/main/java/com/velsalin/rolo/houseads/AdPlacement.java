/*
 * Records which ad fills a slot: HouseAdPicker sets the type to 1 and the id to a randomly chosen
 * available ad id.
 */
package com.velsalin.rolo.houseads;

public class AdPlacement {
    int type;
    int adId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }
}
