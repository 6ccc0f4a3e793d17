package com.velsalin.rolo.ui.support;

/**
 * An invitation to Rolo this user installed through: who invited them, the referral code and the
 * free premium days it promises.
 */
public class ReceivedInvite {
    private final String inviterName;
    private final String referralCode;
    private final int freeDays;

    public ReceivedInvite(String inviterName, String referralCode, int freeDays) {
        this.inviterName = inviterName;
        this.referralCode = referralCode;
        this.freeDays = freeDays;
    }

    public boolean isValid() {
        return inviterName != null && !inviterName.trim().isEmpty()
                && referralCode != null && !referralCode.trim().isEmpty();
    }

    public String getInviterName() {
        return inviterName;
    }

    public int getFreeDays() {
        return freeDays;
    }

    @Override
    public String toString() {
        return "ReceivedInvite{inviterName='" + inviterName + "', referralCode='" + referralCode
                + "', freeDays=" + freeDays + '}';
    }
}
