package com.velsalin.rolo.util;

import android.content.Context;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;

public class ConnUtils {

    /**
     * Indexed by the logStatus codes: 0 success, 1 null contact, 2 not connectable, 3 missing
     * uuid. Any other index throws.
     */
    public static final String[] statusMessages = {
            "Connection initiated successfully",
            "Unable to initiate connection, contact cache null",
            "Unable to initiate connection, user not in Rolo yet",
            "Unable to initiate connection, unable to retried uuid"
    };

    /**
     * checks connection status
     * @return status: 0 on success, 1 if the contact is null, 2 if the contact cannot be connected
     */
    public static int checkConnectionStatus(ContactItem contactItem) {

        if (contactItem == null) {
            logStatus(1);
            return 1;
        }

        // Connectable only with a Rolo profile and no existing Rolo connection. A missing profile
        // and an existing connection both give 2.
        if (contactItem.hasRoloProfile() && !contactItem.isRoloConnection()) {
            // Success is not logged.
            return 0;
        }

        logStatus(2);
        return 2;
    }

    /**
     * currently does nothing
     * @param context - source context
     * @param status - error status code
     */
    public static void showConnectionError(Context context, int status) {
    }

    /**
     * returns description of error for given status
     * @param status - error status
     * @return - description mapped to the given status
     */
    public static String getErrorMessage(int status) {

        // These codes are separate from checkConnectionStatus. Here 1 means network unavailable,
        // not a null contact.
        switch (status) {
            case 20:
                return "Unable to send request";
            case 348:
                return "Failed retrieving phone number";
            case 1:
                return "Network unavailable";
            case 215:
                return "User cancelled operation";
            case 9999:
                return "Unknown error, please retry after some time";
            default:
                return "Unknown error";
        }
    }

    private static void logDebug(String msg) {
        Utilities.log(5, "---> (ConnUtils) " + msg);
    }

    /**
     * gets account uuid, based on cache data
     * @param cacheData - cache data
     * @return - account uuid, null if the uuid is empty
     */
    public static String getAccountUuid(ContactItem cacheData) {

        // cacheData must not be null; its key is read without a check.
        String uuid = ContactCache.getInstance().getNonRoloUuid(cacheData.getKey());

        // An empty uuid is logged as status 3 and turned into null, so callers test only for null.
        if (Utilities.isEmpty2(uuid)) {
            logStatus(3);
            return null;
        } else {
            return uuid;
        }
    }

    /**
     * logs all statuses in one place
     * @param status - status code
     */
    private static void logStatus(int status) {
        switch (status) {
            case 1:
                logDebug("error: cacheData NULL");
                break;
            case 2:
                logDebug("error: trying to initiate conn request to non-Rolo user");
                break;
            case 3:
                logDebug("error: acc uuid NULL");
                break;
            default:
                logDebug("panic: unknown status: " + status);
                break;
        }
    }

}
