/*
 * Holds the terms of a free premium campaign: a validUntil value, free days for inviter and
 * invitee, and a month cap, with getters for all but validUntil.
 */
package com.velsalin.rolo.ui.support;

public class FreePremCampaign {
    Long validUntil;
    int inviterFreeDays;
    int inviteeFreeDays;
    int maxMonths;

    /**
     * The argument order puts invitee days before inviter days, unlike the field declarations, so
     * swapping them at a call site would silently swap the two rewards.
     */
    public FreePremCampaign(Long validUntil, int inviteeFreeDays, int inviterFreeDays, int maxMonths) {
        this.validUntil = validUntil;
        this.inviteeFreeDays = inviteeFreeDays;
        this.inviterFreeDays = inviterFreeDays;
        this.maxMonths = maxMonths;
    }

    public int getMaxMonths() {
        return maxMonths;
    }

    public int getInviterFreeDays() {
        return inviterFreeDays;
    }

    public int getInviteeFreeDays() {
        return inviteeFreeDays;
    }

    @Override
    public String toString() {
        return "FreePremCampaign{" +
                "validUntil=" + validUntil +
                ", inviterFreeDays=" + inviterFreeDays +
                ", inviteeFreeDays=" + inviteeFreeDays +
                ", maxMonths=" + maxMonths +
                '}';
    }
}
