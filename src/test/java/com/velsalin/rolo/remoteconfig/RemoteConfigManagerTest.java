package com.velsalin.rolo.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote config as the app starts without a Firebase project: values come from its defaults XML. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @Test
    public void readsTheDefaultsOfEachTypeAndNothingForAnUnknownKey() {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        assertEquals(48L, config.getLong("adDelayOnHome"));
        assertEquals(3, config.getInt("KEY_PREF_AD_POSITION_TYPE1"));
        assertTrue(config.isConnectionFeatureEnabled());
        assertFalse(config.isFreeSmsEnabled());
        assertEquals("#FFFFFF", config.getString("adBgStartColor"));

        assertEquals(0L, config.getLong("noSuchKey"));
        assertNull(config.getString("noSuchKey"));
    }
}
