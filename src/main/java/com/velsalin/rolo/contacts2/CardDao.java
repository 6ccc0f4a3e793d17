package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class CardDao {

    private static CardDao instance = new CardDao();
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
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public long addCard(BusinessCard card) {
        ContentValues cv = new ContentValues();
        cv.put("data_type", 101);
        cv.put("data6", card.a());
        cv.put("data1", card.b());
        cv.put("update_time", System.currentTimeMillis());
        cv.put("data2", card.c());
        cv.put("data7", card.d());
        cv.put("data8", card.h());
        cv.put("status", card.j());

        long _id = database.insertUserDataKeyed(cv);
        return _id;
    }

    public ArrayList<BusinessCard> getCardsByStatus(int status) {
        ArrayList<BusinessCard> cards = new ArrayList<BusinessCard>(0);
        Cursor c = database.queryUserDataByData1(status);
        BusinessCard card;
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.a(c.getLong(c.getColumnIndex("user_dataid")));
                card.a(c.getString(c.getColumnIndex("data6")));
                card.a(c.getInt(c.getColumnIndex("data1")));
                card.c(c.getString(c.getColumnIndex("data2")));
                card.b(c.getString(c.getColumnIndex("data7")));
                card.g(c.getString(c.getColumnIndex("data8")));
                card.b(c.getInt(c.getColumnIndex("status")));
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
        Cursor c = database.fetchUserDataById(groupId);
        BusinessCard card;
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.a(c.getLong(c.getColumnIndex("user_dataid")));
                card.a(c.getString(c.getColumnIndex("data6")));
                card.a(c.getInt(c.getColumnIndex("data1")));
                card.c(c.getString(c.getColumnIndex("data2")));
                card.b(c.getString(c.getColumnIndex("data7")));
                card.g(c.getString(c.getColumnIndex("data8")));
                card.b(c.getInt(c.getColumnIndex("status")));
                cards.add(card);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return cards;
    }

    public BusinessCard getCard(long id) {
        Cursor c = database.fetchUserDataRow(id);
        BusinessCard card = null;
        if (c != null && c.moveToFirst()) {
            card = new BusinessCard();
            card.a(c.getLong(c.getColumnIndex("user_dataid")));
            card.a(c.getString(c.getColumnIndex("data6")));
            card.a(c.getInt(c.getColumnIndex("data1")));
            card.e(c.getString(c.getColumnIndex("data4")));
            card.f(c.getString(c.getColumnIndex("data5")));
            card.d(c.getString(c.getColumnIndex("data3")));
            card.c(c.getString(c.getColumnIndex("data2")));
            card.b(c.getString(c.getColumnIndex("data7")));
            card.g(c.getString(c.getColumnIndex("data8")));
            card.b(c.getInt(c.getColumnIndex("status")));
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
                card.a(c.getLong(c.getColumnIndex("user_dataid")));
                card.a(c.getString(c.getColumnIndex("data6")));
                card.a(c.getInt(c.getColumnIndex("data1")));
                card.c(c.getString(c.getColumnIndex("data2")));
                card.b(c.getString(c.getColumnIndex("data7")));
                card.g(c.getString(c.getColumnIndex("data8")));
                card.b(c.getInt(c.getColumnIndex("status")));

                if (Utilities.isEmpty2(card.c())) {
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
        Cursor c = database.queryUserData101Matches();
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.a(c.getLong(c.getColumnIndex("user_dataid")));
                card.c(c.getString(c.getColumnIndex("data2")));
                card.g(c.getString(c.getColumnIndex("data8")));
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
        Cursor c = database.fetchUserDataById(groupId);
        BusinessCard card;
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.a(c.getLong(c.getColumnIndex("user_dataid")));
                card.c(c.getString(c.getColumnIndex("data2")));
                card.b(c.getString(c.getColumnIndex("data7")));
                card.a(c.getInt(c.getColumnIndex("data1")));
                card.g(c.getString(c.getColumnIndex("data8")));
                card.b(c.getInt(c.getColumnIndex("status")));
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
        cv.put("data6", card.a());
        cv.put("data1", card.b());
        cv.put("update_time", System.currentTimeMillis());
        cv.put("data2", card.c());
        cv.put("data7", card.d());
        cv.put("data8", card.h());
        cv.put("status", card.j());
        database.updateProfileByPdid(cv, card.i());
        return true;
    }

    public boolean updateCardDetails(BusinessCard card) {
        ContentValues cv = new ContentValues();
        cv.put("data1", card.b());
        cv.put("update_time", System.currentTimeMillis());
        cv.put("data3", card.e());
        cv.put("data4", card.f());
        cv.put("data5", card.g());
        cv.put("data8", card.h());
        cv.put("status", card.j());
        database.updateProfileByPdid(cv, card.i());
        return true;
    }

    // Returns a list holding the cards and whether a visiting card has been added
    public Object getCardsWithVisitingFlag() {
        ArrayList<BusinessCard> cards = new ArrayList<BusinessCard>();
        Cursor c = database.queryUserDataSorted();
        BusinessCard card;
        if (c != null && c.moveToFirst()) {
            do {
                card = new BusinessCard();
                card.a(c.getLong(c.getColumnIndex("user_dataid")));
                card.a(c.getString(c.getColumnIndex("data6")));
                card.a(c.getInt(c.getColumnIndex("data1")));
                card.e(c.getString(c.getColumnIndex("data4")));
                card.f(c.getString(c.getColumnIndex("data5")));
                card.c(c.getString(c.getColumnIndex("data2")));
                card.b(c.getString(c.getColumnIndex("data7")));
                card.g(c.getString(c.getColumnIndex("data8")));
                card.b(c.getInt(c.getColumnIndex("status")));
                cards.add(card);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        ArrayList<Object> result = new ArrayList<Object>();
        result.add(cards);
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
        cv.put("data4", card.f());
        cv.put("data3", card.e());
        cv.put("data5", card.g());
        database.updateProfileByPdid(cv, card.i());
        return true;
    }

    public boolean canUnregisterReceiver() {
        boolean canUnregister = true;
        Cursor c = database.queryData6ForType101();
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
        cv.put("status", card.j());
        database.resetPendingNotifications(cv);
        return true;
    }

    public void updateCardField(BusinessCard card) {
        ContentValues cv = new ContentValues();
        cv.put("data2", card.c());
        database.updateProfileByPdid(cv, card.i());
    }

    public boolean canUnregisterSecondaryReceiver() {
        boolean canUnregister = true;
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
        database.resetUserDataLinks();
        database.clearImageCaches();
    }
}
