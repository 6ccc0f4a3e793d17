package com.velsalin.rolo.contacts;

import android.database.sqlite.SQLiteDatabase;

import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.sync.ContactsGroupCache;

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
}
