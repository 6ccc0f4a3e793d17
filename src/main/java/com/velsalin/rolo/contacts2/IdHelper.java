/*
 * Hashes IDs into numeric strings and makes random codes. getInstance also caches the
 * ContactDatabase that getDatabase returns, which is null until then.
 */
package com.velsalin.rolo.contacts2;

import com.velsalin.rolo.util.Utilities;

import java.util.Random;

/**
 * All operations concerning ID field type like hashing and random
 * generation
 */
public class IdHelper {
    private static IdHelper instance;
    private static ContactDatabase database;

    protected IdHelper() { }
    public static IdHelper getInstance() {
        if (instance == null)
            instance = new IdHelper();

        if (database == null)
            database = ContactDatabase.getInstance();

        return instance;
    }

    public static ContactDatabase getDatabase() {
        return database;
    }

    public String hashId(String id) {
        if (Utilities.isEmpty2(id))  //having this check defends us from NPE
            return null;
        // Masks hashCode to an unsigned 32-bit value: -1 gives 4294967295, while abc keeps 96354.
        return String.valueOf(Long.valueOf(0xFFFFFFFFL) & id.hashCode());
    }

    /**
     * Draws each of the 12 characters independently from 36 symbols, giving 36^12 possible codes.
     */
    public String randomCode() {
        int ID_LEN = 12;
        String ID_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new Random();
        StringBuilder siteCode = new StringBuilder(ID_LEN);
        for (int ii = 0; ii < ID_LEN; ii++) {
            int index = random.nextInt(ID_CHARSET.length());
            siteCode.append(ID_CHARSET.charAt(index));
        }
        return siteCode.toString();
    }
}
