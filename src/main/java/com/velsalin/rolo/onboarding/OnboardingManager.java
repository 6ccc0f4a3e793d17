package com.velsalin.rolo.onboarding;

import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

/**
 * Steps of the onboarding mode (a new user's first run) that follow the app's background work.
 */
public class OnboardingManager {

    private static OnboardingManager instance;

    public static synchronized OnboardingManager getInstance() {
        if (instance == null) {
            instance = new OnboardingManager();
        }
        return instance;
    }

    /** The phonebook import of an onboarding user is done: starts the first sync of the contacts with the server. */
    public void onContactsImported() {
        Utilities.log(5, "Onboarding: phonebook imported, starting the first sync");
        SyncManager.getInstance().requestSync();
    }
}
