/*
 * Takes a snapshot of the user's display name and stored referral code at construction and marks
 * the invite valid only when both are non-empty; later changes to either are not picked up by an
 * existing object.
 */
package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.util.Utilities;

public class InviteObj {
    boolean valid = false;
    String inviterName = null;
    String referralCode = null;

    public InviteObj() {
        inviterName = Utilities.getDisplayName(); // this is the invite
        referralCode = ReferralUtils.getStoredRefCode(); // this is the invite referral code
        valid = ((Utilities.isEmpty(inviterName) == false) &&
                    (Utilities.isEmpty(referralCode) == false));
    }

    public boolean isValid() {
        return valid;
    }

    public String getInviterName() {
        return inviterName;
    }

    public String getReferralCode() {
        return referralCode;
    }

    @Override
    public String toString() {
        return "InviteObj{" +
                "isValid=" + valid +
                ", inviterName='" + inviterName + '\'' +
                ", referralCode='" + referralCode + '\'' +
                '}';
    }
}
