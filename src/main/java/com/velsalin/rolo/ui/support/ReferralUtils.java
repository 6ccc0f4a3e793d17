package com.velsalin.rolo.ui.support;

import android.net.Uri;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

/**
 * Referral helpers: reads the invitation an install came through (Play's install referrer
 * "ref_code=..&inviter=..&free_days=.."), keeps it, and words the welcome for the invitee.
 */
public class ReferralUtils {

    /** Keeps the invitation carried by the install referrer. */
    public static void parseInvitation(String referrer) {
        Uri query = Uri.parse("?" + referrer);
        String code = query.getQueryParameter("ref_code");
        if (Utilities.isEmpty(code)) {
            logRefEvent("parseInvitation: no referral code in " + referrer);
            return;
        }
        AppPreferences.putString("KEY_REF_INVITE_CODE", code);
        AppPreferences.putString("KEY_REF_INVITER_NAME", query.getQueryParameter("inviter"));
        int freeDays = 0;
        try {
            freeDays = Integer.parseInt(query.getQueryParameter("free_days"));
        } catch (NumberFormatException e) {
            logRefEvent("parseInvitation: no free days in " + referrer);
        }
        AppPreferences.putInt("KEY_REF_INVITE_FREE_DAYS", freeDays);
        logRefEvent("parseInvitation: invited with code " + code);
    }

    public static ReceivedInvite loadInviteInfo() {
        return new ReceivedInvite(AppPreferences.getString("KEY_REF_INVITER_NAME"),
                AppPreferences.getString("KEY_REF_INVITE_CODE"),
                AppPreferences.getInt("KEY_REF_INVITE_FREE_DAYS", 0));
    }

    /** The welcome shown to an invitee, or null when the invitation can't be shown. */
    public static String buildCongratulationMessage(ReceivedInvite invite) {
        if (invite == null || !invite.isValid()) {
            return null;
        }
        if (invite.getFreeDays() > 0) {
            return ApplicationNekt.getAppContext().getString(R.string.ref_congrats_invitee_free_days,
                    invite.getInviterName(), invite.getFreeDays());
        }
        return ApplicationNekt.getAppContext().getString(R.string.ref_congrats_invitee,
                invite.getInviterName());
    }

    public static void logRefEvent(String message) {
        Utilities.log(Log.WARN, "REF: " + message);
    }
}
