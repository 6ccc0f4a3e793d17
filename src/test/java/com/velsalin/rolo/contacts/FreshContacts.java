package com.velsalin.rolo.contacts;

import android.database.sqlite.SQLiteDatabase;

import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync.ContactsGroupCache;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * A phone the app sees for the first time, for tests run one after another in one JVM: the
 * contact store emptied of contacts, their raw contacts and numbers, no contact cache, no groups cached.
 */
public class FreshContacts {

    public static void reset() throws Exception {
        SQLiteDatabase db = ContactDatabase.getInstance().getWritableDatabase();
        db.delete("contacts", null, null);
        db.delete("contact_data", null, null);
        db.delete("raw_contacts", null, null);
        Field cache = ContactCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        ContactsGroupCache.getInstance().setGroups(null);
    }

    /**
     * The app's first start after user u1 (install i1) signed up, its contacts never imported (no
     * sources nor name buckets in the store): the launcher, which imports the phonebook; returned once
     * the contact cache holds the imported contacts.
     */
    public static HomeActivityNew firstStart() throws Exception {
        SQLiteDatabase db = ContactDatabase.getInstance().getWritableDatabase();
        db.delete("network", null, null);
        db.delete("bucket", null, null);
        db.delete("bucket_mapping", null, null);
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        AppPreferences.putString("userid", "u1");
        AppPreferences.putString("installid", "i1");
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        SettingsRows.waitFor(() -> AppPreferences.getSystemSetup() >= 104 && ContactCache.getInstance().isDbLoaded());
        return home;
    }
}
