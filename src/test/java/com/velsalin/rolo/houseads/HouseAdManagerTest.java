package com.velsalin.rolo.houseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;

/** House ads: which ad a list gets, and who gets none. */
@RunWith(RobolectricTestRunner.class)
public class HouseAdManagerTest {

    private HouseAdManager manager() {
        return new HouseAdManager(100, ApplicationNekt.getAppContext(), null);
    }

    @Test
    public void aFreeUserGetsTheGoAdFreeAdAtTheConfiguredPosition() {
        AdHolder ad = manager().getAd(3);
        AdPlacement placement = (AdPlacement) ad.getPayload();
        assertEquals(1005, placement.getAdId());
        assertEquals(1, placement.getType());
        assertEquals(253, ad.getPosition());
        assertEquals(3, manager().getAdPosition(100));
    }

    @Test
    public void premiumUsersAndAdsAlreadyViewedGetNoAd() {
        AppPreferences.putStringSet("KEY_HOUSE_AD_VIEWED_LIST", new HashSet<>(Collections.singleton("1005")));
        assertNull(manager().getAd(3));

        AppPreferences.remove("KEY_HOUSE_AD_VIEWED_LIST");
        AppPreferences.putBoolean("KEY_PREMIUM_PAID", true);
        assertNull(manager().getAd(3));
    }

    @Test
    public void adConfigTurnsListsOnOrOffAndDelaysThem() {
        long before = System.currentTimeMillis();
        HouseAdManager.applyAdConfig(false);
        assertTrue(AppPreferences.getBoolean("KEY_AD_HOME_ENABLED"));
        assertFalse(AppPreferences.getBoolean("KEY_AD_REM_ENABLED"));
        assertTrue(AppPreferences.getLong("KEY_AD_HOME_AFTER") >= before + 48L * 60 * 60 * 1000);
    }
}
