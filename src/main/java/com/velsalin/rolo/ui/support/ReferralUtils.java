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

    /** Gives this install its own referral code (to share in invites) when it has none yet. */
    public static void initReferral() {
        String installId = AppPreferences.getString2("installid");
        if (Utilities.isEmpty(getStoredRefCode()) && !Utilities.isEmpty(installId)) {
            String code = installId.replace("-", "");
            AppPreferences.putString("KEY_REF_OWN_CODE", code.substring(0, Math.min(8, code.length())).toUpperCase());
        }
        logRefEvent("initReferral: own code " + getStoredRefCode());
    }

    /** This user's own referral code, given to friends with an invite. */
    public static String getStoredRefCode() {
        return AppPreferences.getString("KEY_REF_OWN_CODE");
    }

    /** Days of free premium won through referrals still left (0 when none). */
    public static Long refreshFreeDaysDelta() {
        long left = AppPreferences.getLong("KEY_REF_FREE_PREMIUM_UNTIL") - System.currentTimeMillis();
        long dayMs = 24L * 60 * 60 * 1000;
        return left <= 0 ? 0L : (left + dayMs - 1) / dayMs;
    }

    public static void logRefEvent(String message) {
        Utilities.log(Log.WARN, "REF: " + message);
    }
}
