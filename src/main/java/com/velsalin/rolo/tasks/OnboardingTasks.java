package com.velsalin.rolo.tasks;

import android.accounts.Account;
import android.util.Log;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.model.ContactInfo;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The sign-up operations of BackgroundTask, against Rolo's server: which of the phone's Google
 * accounts already have a Rolo account (156), sending the verification code to the chosen email
 * (166), and signing in with that code (153), which makes this install the user's; the user who
 * referred this install (KEY_INSTALL_REFERRER) as ReferrerInfoDialog shows them: their profile (767)
 * and their contact in the phone book (768); a phone number PhoneVerificationDialog verified (155).
 */
class OnboardingTasks {

    /** Result of 156: the server answered (the registered emails are stored), or it could not be reached. */
    private static final int STATUS_DONE = 10;
    private static final int STATUS_SERVICE_ERROR = 2;

    private OnboardingTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        return type == 153 || type == 155 || type == 156 || type == 166 || type == 767 || type == 768;
    }

    static Object run(int type, Object arg) throws Exception {
        switch (type) {
            case 156:
                return getRegisteredEmails();
            case 166:
                return sendVerificationEmail((String) arg);
            case 767:
                return loadReferrer();
            case 768:
                return findReferrerContact();
            case 155:
                return phoneVerified((Boolean) arg);
            default:
                return signIn((String) arg);
        }
    }

    /** Asks which of the phone's Google accounts have a Rolo account; stores them as "isRegistered". */
    private static int getRegisteredEmails() throws Exception {
        JSONArray emails = new JSONArray();
        for (Account account : ContactSyncer.getGoogleAccounts()) {
            emails.put(account.name);
        }
        JSONObject resp = post("/user/is_register", new JSONObject().put("emails", emails));
        if (resp == null || !"200".equals(resp.optString("errorcode"))) {
            return STATUS_SERVICE_ERROR;
        }
        JSONArray registered = resp.optJSONArray("registered");
        AppPreferences.putString("isRegistered", registered == null ? "[]" : registered.toString());
        return STATUS_DONE;
    }

    /** Has the server mail a verification code to the email; the server's code (200 sent, 406 too many). */
    private static int sendVerificationEmail(String email) throws Exception {
        JSONObject resp = post("/user/send_otp", new JSONObject().put("email", email));
        if (resp == null) {
            return HttpURLConnection.HTTP_UNAVAILABLE;
        }
        if ("200".equals(resp.optString("errorcode"))) {
            AppPreferences.putInt("ONBOARDING_STATE", 30);
        }
        return Integer.parseInt(resp.optString("errorcode", "500"));
    }

    /**
     * Signs in with the code mailed to the email chosen ("userEmail"): 200 new user, 201 returning
     * user (the install is then theirs and onboarding is complete), 405 wrong code, 406 too many
     * tries, 407 no code sent.
     */
    private static int signIn(String otp) throws Exception {
        if (otp == null) {
            return STATUS_SERVICE_ERROR;
        }
        String installId = UUID.randomUUID().toString();
        JSONObject resp = post("/user/signin", new JSONObject().put("email", AppPreferences.getString("userEmail"))
                .put("otp", otp).put("installid", installId));
        if (resp == null) {
            return HttpURLConnection.HTTP_UNAVAILABLE;
        }
        int code = Integer.parseInt(resp.optString("errorcode", "500"));
        if (code == 200 || code == 201) {
            AppPreferences.putString("userid", resp.optString("userid"));
            AppPreferences.putString("installid", installId);
            AppPreferences.putInt("ONBOARDING_STATE", 256);
            // 0 a new user, 1 a returning one (whose backup Settings may restore)
            AppPreferences.putInt("ONBOARDING_MODE", code == 201 ? 1 : 0);
            Utilities.log(Log.WARN, "Signed in as " + resp.optString("userid"));
        }
        return code;
    }

    /**
     * The referring user's name and phone number from the server, as the profile the dialog shows
     * (version 0: loaded); the phone number is kept for 768. Null when there is no referrer or the
     * server doesn't know them or can't be reached.
     */
    private static ParsedProfileInfo loadReferrer() throws Exception {
        String uuid = AppPreferences.getString("KEY_INSTALL_REFERRER");
        if (Utilities.isEmpty(uuid)) {
            return null;
        }
        JSONObject resp = post("/user/profile", new JSONObject().put("uuid", uuid));
        if (resp == null || !"200".equals(resp.optString("errorcode"))) {
            return null;
        }
        ContactInfo referrer = new ContactInfo();
        referrer.setRegion(resp.optString("name", null));
        referrer.setPostalCode(resp.optString("phone", null));
        AppPreferences.putString("KEY_INSTALL_REFERRER_PHONE", referrer.getPostalCode());
        ParsedProfileInfo profile = new ParsedProfileInfo();
        profile.setProfileId(uuid);
        profile.setContact(referrer);
        profile.setVersion(0);
        return profile;
    }

    /** The id of the referring user's contact in the phone book (by the number 767 kept), or null. */
    private static String findReferrerContact() {
        String phone = AppPreferences.getString("KEY_INSTALL_REFERRER_PHONE");
        ContactItem contact = Utilities.isEmpty(phone) ? null : ContactCache.getInstance().getContactByNumber(phone);
        return contact == null ? null : contact.getKey();
    }

    /**
     * The number just verified (arg true: the user's own, USER_PHONE_NUMBER, which marks the phone
     * verified; false: one more, USER_SEC_PHONE_NUMBER) joins the numbers of the user's profile.
     */
    private static boolean phoneVerified(boolean primary) {
        String number = AppPreferences.getString(primary ? "USER_PHONE_NUMBER" : "USER_SEC_PHONE_NUMBER");
        if (Utilities.isEmpty(number)) {
            return false;
        }
        if (primary) {
            AppPreferences.putBoolean("OnBoardingPhoneVerificationStatus", true);
        }
        Section phone = new Section();
        phone.setIdentifier(number);
        phone.setHeading(ProfileDbManager.getInstance().getUserId());
        phone.setOrder(2);
        ArrayList<Section> phones = new ArrayList<>();
        phones.add(phone);
        ProfileDbManager.getInstance().applyPhoneChanges(phones, System.currentTimeMillis());
        AppPreferences.putBoolean("IS_DIRTY_FOR_PUT_USER_INFO", true);
        Utilities.log(Log.WARN, "Phone verified: " + Utilities.maskPhoneNumber(number));
        return true;
    }

    private static JSONObject post(String path, JSONObject req) throws Exception {
        String response = Utilities.postForString(Utilities.getBaseUrl() + path, req.toString());
        return Utilities.isEmpty(response) ? null : new JSONObject(response);
    }
}
