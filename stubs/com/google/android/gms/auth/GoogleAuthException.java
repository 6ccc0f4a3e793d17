/* Stand-in for Google Play services auth (com.google.android.gms.auth; not served): the members Rolo calls. */
package com.google.android.gms.auth;

/** A Google account could not be authorized. */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
