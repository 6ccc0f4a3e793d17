package com.velsalin.rolo.notes;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.ContactStoreJobTest;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import org.robolectric.shadows.ShadowLooper;

/** Contacts saved in the app's store (setup 104) and read into the contact cache by its worker. */
final class StoredContacts {

    private StoredContacts() {
    }

    /** Saves {id, name, number} triples and waits until the cache worker has read the last one. */
    static void add(String... idNameNumber) throws Exception {
        AppPreferences.setSystemSetup(104);
        for (int i = 0; i < idNameNumber.length; i += 3) {
            ContactStoreJobTest.addToStore(idNameNumber[i], idNameNumber[i + 1], idNameNumber[i + 2]);
        }
        RoloWorkScheduler.scheduleContactCache();
        String last = idNameNumber[idNameNumber.length - 3];
        for (int i = 0; i < 200 && ContactCache.getInstance().getContactById(last) == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
