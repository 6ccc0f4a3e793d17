/* Stand-in for Google Play services auth (com.google.android.gms.auth; not served): the members Rolo calls. */
package com.google.android.gms.auth;

import android.content.Intent;

/** The user must act (e.g. grant access) before a token can be issued; the intent shows that screen. */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
