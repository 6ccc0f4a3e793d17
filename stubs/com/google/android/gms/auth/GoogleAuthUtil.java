/* Stand-in for Google Play services auth (com.google.android.gms.auth; not served): Google sign-in tokens.
 * Play services' token service isn't on this machine, so no account gets a token. */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/** OAuth tokens of the device's Google accounts. */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** A token for the account and scope; fails as Play services does when it can't authorize the account. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("Google sign-in is not available for " + accountName);
    }

    /** Drops a cached token; none is ever cached here. */
    public static void clearToken(Context context, String token) {
    }

    /** Marks a token invalid; none is ever handed out here. */
    public static void invalidateToken(Context context, String token) {
    }
}
