package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.prefs.AppPreferences;

/**
 * Whether this user has Rolo Premium: a purchase the server has confirmed, or a free (bypass)
 * product the server has not rejected.
 */
public class PremiumStatus {

    private static PremiumStatus instance;

    public static synchronized PremiumStatus getInstance() {
        if (instance == null) {
            instance = new PremiumStatus();
        }
        return instance;
    }

    public boolean isPremium() {
        return AppPreferences.getBoolean("KEY_PREMIUM_PAID", false)
                || AppPreferences.getBoolean("KEY_PREMIUM_FREE", false);
    }

    /** The server rejected the last purchase as not genuine. */
    public boolean isPaymentVerificationFailed() {
        return AppPreferences.getBoolean("KEY_PAYMENT_VERFICATION_FAILED", false);
    }
}
