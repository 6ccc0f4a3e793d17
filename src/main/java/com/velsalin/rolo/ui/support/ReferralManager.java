package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.prefs.AppPreferences;

/**
 * The referral programme's state on this device: the free premium days won by applying a friend's
 * referral code, and the benefit of the last code applied.
 */
public class ReferralManager {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static ReferralManager instance;

    public static synchronized ReferralManager getInstance() {
        if (instance == null) {
            instance = new ReferralManager();
        }
        return instance;
    }

    /** True while the free premium period won through referrals lasts. */
    public boolean hasFreePremium() {
        return AppPreferences.getLong("KEY_REF_FREE_PREMIUM_UNTIL") > System.currentTimeMillis();
    }

    /** Adds the free days a referral code gave to the free premium period. */
    public void addFreeDays(int days) {
        long from = Math.max(System.currentTimeMillis(), AppPreferences.getLong("KEY_REF_FREE_PREMIUM_UNTIL"));
        AppPreferences.putLong("KEY_REF_FREE_PREMIUM_UNTIL", from + days * DAY_MS);
        AppPreferences.putInt("KEY_REF_BENEFIT_DAYS", days);
    }

    public BenefitBanner getBenefitBanner() {
        return new BenefitBanner(AppPreferences.getInt("KEY_REF_BENEFIT_DAYS", 0));
    }

    /** The benefit shown to the user: free premium days. */
    public static class BenefitBanner {
        private final int benefit;

        BenefitBanner(int benefit) {
            this.benefit = benefit;
        }

        public int getBenefit() {
            return benefit;
        }
    }
}
