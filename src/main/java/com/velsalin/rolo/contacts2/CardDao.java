/*
 * Reads and writes business-card rows through the ContactDatabase singleton, copying each row into
 * a BusinessCard and back. A card row holds data1 state, data2 image path, data3 OCR result, data4
 * name, data5 company, data6 S3 URL, data7 task id and data8 extra data, with status and
 * update_time beside them. Each query method opens a cursor, copies its rows into new BusinessCard
 * objects and closes the cursor before returning. Most update methods build ContentValues and
 * write them to the row with the card's id. One shared instance is built when the class loads.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class CardDao {

    /**
     * Eager singleton built during class initialization; its constructor fills the static database
     * field below.
     */
    private static CardDao instance = new CardDao();
    /**
     * This field has no initializer, so the value the constructor stores while building instance
     * is kept. Static initializers run in textual order, so an added "= null" here would wipe that
     * value after construction.
     */
    private static ContactDatabase database;

    private CardDao() {
        database = ContactDatabase.getInstance();
    }

    public static CardDao getInstance() {
        return instance;
    }

    public int countCards(boolean validOnly) {
        int count = 0;
        Cursor cursor = database.queryUserData101Status(validOnly);
        // A null cursor gives 0; otherwise the row count is taken and the cursor closed.
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public long addCard(BusinessCard card) {
        ContentValues cv = new ContentValues();
        // Writes data_type 101 plus the card fields and a timestamp. Name, company and OCR result
        // are left out and stay unset until updateCardDetails or updateCardAddress writes them.
        cv.put("data_type", 101);
        cv.put("data6", card.getS3Url());
        cv.put("data1", card.getState());
        cv.put("update_time", System.currentTimeMillis());
        cv.put("data2", card.getImagePath());
        cv.put("data7", card.getTaskId());
        cv.put("data8", card.getExtraData());
        cv.put("status", card.getStatus());

        // The new id is only returned and is not set on the card, so callers that keep using the
        // card must call setId themselves.
        long _id = database.insertUserDataKeyed(cv);
        return _id;
    }

    public ArrayList<BusinessCard> getCardsByStatus(int status) {
        ArrayList<BusinessCard> cards = new ArrayList<BusinessCard>(0);
        // The argument goes to queryUserDataByData1. Each row fills id, S3 URL, state, image path,
        // task id, extra data and status, but not name, company or OCR result.
        Cursor c = database.queryUserDataByData1(status);
        BusinessCard card;
        // moveToFirst is false for an empty cursor, so no rows gives an empty list rather than
        // null.
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                // getColumnIndex returns -1 for a column the cursor lacks, and reading index -1
                // throws, so every column named here must be in the query's result.
                card.setId(c.getLong(c.getColumnIndex("user_dataid")));
                card.setS3Url(c.getString(c.getColumnIndex("data6")));
                card.setState(c.getInt(c.getColumnIndex("data1")));
                card.setImagePath(c.getString(c.getColumnIndex("data2")));
                card.setTaskId(c.getString(c.getColumnIndex("data7")));
                card.setExtraData(c.getString(c.getColumnIndex("data8")));
                card.setStatus(c.getInt(c.getColumnIndex("status")));
                cards.add(card);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return cards;
    }

    public ArrayList<BusinessCard> getCardsByGroupId(long groupId) {
        ArrayList<BusinessCard> cards = new ArrayList<BusinessCard>(0);
        // Uses fetchUserDataById with the group id and copies the same seven fields as
        // getCardsByStatus.
        Cursor c = database.fetchUserDataById(groupId);
        BusinessCard card;
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.setId(c.getLong(c.getColumnIndex("user_dataid")));
                card.setS3Url(c.getString(c.getColumnIndex("data6")));
                card.setState(c.getInt(c.getColumnIndex("data1")));
                card.setImagePath(c.getString(c.getColumnIndex("data2")));
                card.setTaskId(c.getString(c.getColumnIndex("data7")));
                card.setExtraData(c.getString(c.getColumnIndex("data8")));
                card.setStatus(c.getInt(c.getColumnIndex("status")));
                cards.add(card);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return cards;
    }

    public BusinessCard getCard(long id) {
        // Only the first row is read, and a null or empty cursor returns null. This is the only
        // method here that reads the OCR result.
        Cursor c = database.fetchUserDataRow(id);
        BusinessCard card = null;
        if (c != null && c.moveToFirst()) {
            card = new BusinessCard();
            card.setId(c.getLong(c.getColumnIndex("user_dataid")));
            card.setS3Url(c.getString(c.getColumnIndex("data6")));
            card.setState(c.getInt(c.getColumnIndex("data1")));
            card.setName(c.getString(c.getColumnIndex("data4")));
            card.setCompanyName(c.getString(c.getColumnIndex("data5")));
            card.setOcrResult(c.getString(c.getColumnIndex("data3")));
            card.setImagePath(c.getString(c.getColumnIndex("data2")));
            card.setTaskId(c.getString(c.getColumnIndex("data7")));
            card.setExtraData(c.getString(c.getColumnIndex("data8")));
            card.setStatus(c.getInt(c.getColumnIndex("status")));
        }
        if (c != null) {
            c.close();
        }

        return card;
    }

    public ArrayList<BusinessCard> getValidCards() {
        ArrayList<BusinessCard> cards = new ArrayList<BusinessCard>(0);
        Cursor c = database.queryUserDataPending();
        BusinessCard card;
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.setId(c.getLong(c.getColumnIndex("user_dataid")));
                card.setS3Url(c.getString(c.getColumnIndex("data6")));
                card.setState(c.getInt(c.getColumnIndex("data1")));
                card.setImagePath(c.getString(c.getColumnIndex("data2")));
                card.setTaskId(c.getString(c.getColumnIndex("data7")));
                card.setExtraData(c.getString(c.getColumnIndex("data8")));
                card.setStatus(c.getInt(c.getColumnIndex("status")));

                // A row is kept only when Utilities.isEmpty2 holds for its image path; rows that
                // fail the test are still read, then dropped.
                if (Utilities.isEmpty2(card.getImagePath())) {
                    cards.add(card);
                }
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return cards;
    }

    public ArrayList<BusinessCard> getCardSummaries() {
        ArrayList<BusinessCard> cards = new ArrayList<BusinessCard>(0);
        BusinessCard card = null;
        // Fills only id, image path and extra data; every other field keeps what BusinessCard's
        // constructor gives it.
        Cursor c = database.queryUserData101Matches();
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.setId(c.getLong(c.getColumnIndex("user_dataid")));
                card.setImagePath(c.getString(c.getColumnIndex("data2")));
                card.setExtraData(c.getString(c.getColumnIndex("data8")));
                cards.add(card);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return cards;
    }

    public ArrayList<BusinessCard> getCardSummariesByGroupId(long groupId) {
        ArrayList<BusinessCard> cards = new ArrayList<BusinessCard>(0);
        // Same query as getCardsByGroupId, but the S3 URL is not read.
        Cursor c = database.fetchUserDataById(groupId);
        BusinessCard card;
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.setId(c.getLong(c.getColumnIndex("user_dataid")));
                card.setImagePath(c.getString(c.getColumnIndex("data2")));
                card.setTaskId(c.getString(c.getColumnIndex("data7")));
                card.setState(c.getInt(c.getColumnIndex("data1")));
                card.setExtraData(c.getString(c.getColumnIndex("data8")));
                card.setStatus(c.getInt(c.getColumnIndex("status")));
                cards.add(card);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return cards;
    }

    public boolean updateCard(BusinessCard card) {
        ContentValues cv = new ContentValues();
        cv.put("data6", card.getS3Url());
        cv.put("data1", card.getState());
        cv.put("update_time", System.currentTimeMillis());
        cv.put("data2", card.getImagePath());
        cv.put("data7", card.getTaskId());
        cv.put("data8", card.getExtraData());
        cv.put("status", card.getStatus());
        // Writes the seven card fields and a timestamp to card.getId()'s row, and returns true
        // whatever the update does.
        database.updateUserDataRow(cv, card.getId());
        return true;
    }

    public boolean updateCardDetails(BusinessCard card) {
        ContentValues cv = new ContentValues();
        // Writes state, OCR result, name, company, extra data, status and timestamp; S3 URL, image
        // path and task id keep their stored values.
        cv.put("data1", card.getState());
        cv.put("update_time", System.currentTimeMillis());
        cv.put("data3", card.getOcrResult());
        cv.put("data4", card.getName());
        cv.put("data5", card.getCompanyName());
        cv.put("data8", card.getExtraData());
        cv.put("status", card.getStatus());
        database.updateUserDataRow(cv, card.getId());
        return true;
    }

    // Returns a list holding the cards and whether a visiting card has been added
    public Object getCardsWithVisitingFlag() {
        ArrayList<BusinessCard> cards = new ArrayList<BusinessCard>();
        // Rows keep the cursor's order. Name and company are read here, but the OCR result is not.
        Cursor c = database.queryUserDataSorted();
        BusinessCard card;
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.setId(c.getLong(c.getColumnIndex("user_dataid")));
                card.setS3Url(c.getString(c.getColumnIndex("data6")));
                card.setState(c.getInt(c.getColumnIndex("data1")));
                card.setName(c.getString(c.getColumnIndex("data4")));
                card.setCompanyName(c.getString(c.getColumnIndex("data5")));
                card.setImagePath(c.getString(c.getColumnIndex("data2")));
                card.setTaskId(c.getString(c.getColumnIndex("data7")));
                card.setExtraData(c.getString(c.getColumnIndex("data8")));
                card.setStatus(c.getInt(c.getColumnIndex("status")));
                cards.add(card);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        // Element 0 is the card list and element 1 a Boolean, so callers must cast each by its
        // position.
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(cards);
        // The flag is true only when the stored int equals 10. An unset preference reads as -1 and
        // gives false.
        if (AppPreferences.getInstance().getIntOrDefault("isVisitingCardAdded", -1) == 10) {
            result.add(true);
        } else {
            result.add(false);
        }
        return result;
    }


    public boolean updateCardAddress(BusinessCard card) {
        ContentValues cv = new ContentValues();
        cv.put("update_time", System.currentTimeMillis());
        // Writes only name, OCR result, company and timestamp; state, status and the other columns
        // stay as stored.
        cv.put("data4", card.getName());
        cv.put("data3", card.getOcrResult());
        cv.put("data5", card.getCompanyName());
        database.updateUserDataRow(cv, card.getId());
        return true;
    }

    public boolean canUnregisterReceiver() {
        boolean canUnregister = true;
        Cursor c = database.queryData6ForType101();
        // moveToFirst succeeds only when a row exists, so any row makes the result false; a null
        // or empty cursor leaves it true.
        if (c != null && c.moveToFirst() && c.getCount() > 0) {
            canUnregister = false;
        }
        if (c != null) {
            c.close();
        }

        Utilities.log(5, "@@@ canUnregisterBusinessCardReceiver: " + canUnregister);
        return canUnregister;
    }

    public boolean resetCardStatus(BusinessCard card) {
        ContentValues cv = new ContentValues();
        // Only status goes into the values and no card id is passed, so resetPendingNotifications
        // decides which rows change.
        cv.put("status", card.getStatus());
        database.resetPendingNotifications(cv);
        return true;
    }

    public void updateCardField(BusinessCard card) {
        ContentValues cv = new ContentValues();
        // Writes the image path alone; unlike the other update methods, it leaves update_time
        // untouched.
        cv.put("data2", card.getImagePath());
        database.updateUserDataRow(cv, card.getId());
    }

    public boolean canUnregisterSecondaryReceiver() {
        boolean canUnregister = true;
        // Same check as canUnregisterReceiver, but over queryUserDataByData1(4): any returned row
        // gives false.
        Cursor c = database.queryUserDataByData1(4);
        if (c != null && c.moveToFirst() && c.getCount() > 0) {
            canUnregister = false;
        }
        if (c != null) {
            c.close();
        }

        Utilities.log(5, "@@@ canUnregisterBusinessCardReceiver: " + canUnregister);
        return canUnregister;
    }

    public void resetCardTables() {
        // Calls resetUserDataLinks before clearImageCaches; neither result is checked.
        database.resetUserDataLinks();
        database.clearImageCaches();
    }
}
