/*
 * Gives screens a thin front to a HouseAdManager that exists only after initAds succeeds; until
 * then, every ad call returns null or 0, or does nothing.
 */
package com.velsalin.rolo.houseads;

import android.os.Bundle;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.ui.activities.SyncResultActivity;
import com.velsalin.rolo.ui.support.BackupObserver;

/**
 * Base activity for screens that show house ads
 */
public class HouseAdActivity extends SyncResultActivity {

    private HouseAdManager adManager;
    //Replace the currently displayed ad with new one
    public AdHolder getReplacementAd(AdHolder requestAd, int flag) {
        if (adManager != null) {
            return adManager.getReplacementAd(requestAd, flag);
        }
        return null;
    }

    /**
     * When the SDK flag is not set, neither the manager nor the listener is assigned, so initAds
     * can be called again once the flag is set.
     */
    public void initAds(int flag, BackupObserver observer) {
        if (!ApplicationNekt.isSocialSdkReady) {
            //Ad SDK is not yet initialized.
            return;
        }

        adManager = new HouseAdManager(flag, this, observer);
        this.listener = observer;
    }

    public void destroyAd(AdHolder requestAd) {
        if (adManager != null && requestAd != null) {
            adManager.destroyAd(requestAd);
        }
    }

    /**
     * The position is passed through HouseAdManager.getAd to the picker, which removes any ad id
     * equal to it from the ids it can return.
     */
    public AdHolder loadAd(int position) {
        if (adManager != null) {
            return adManager.getAd(position);
        }
        return null;
    }

    public int getAdPosition(int type) {
        if (adManager != null) {
            return adManager.getAdPosition(type);
        }

        return 0;
    }
    BackupObserver listener = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
