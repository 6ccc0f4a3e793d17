// Stand-in for Firebase core (com.google.firebase, not served). No Firebase project is configured
// here (no google-services values), so the list of Firebase apps is empty, as Firebase reports then.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    public static List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>();
    }
}
