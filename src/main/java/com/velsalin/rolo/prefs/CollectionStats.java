package com.velsalin.rolo.prefs;

// POJO. contains stats collected by metadata collector
public class CollectionStats {

    private String[] smsColumnNames, mmsColumnNames, callColumnNames;
    private int smsRowCount, smsColumnCount, mmsRowCount, mmsColumnCount, callRowCount, callColumnCount;

    public int getSmsRowCount() {
        return smsRowCount;
    }

    public void setSmsStats(int smsRowCount, int smsColumnCount, String[] smsColumnNames) {
        this.smsRowCount = smsRowCount;
        this.smsColumnCount = smsColumnCount;
        this.smsColumnNames = smsColumnNames;
    }

    public int getSmsColumnCount() {
        return smsColumnCount;
    }

    public void setMmsStats(int mmsRowCount, int mmsColumnCount, String[] mmsColumnNames) {
        this.mmsRowCount = mmsRowCount;
        this.mmsColumnCount = mmsColumnCount;
        this.mmsColumnNames = mmsColumnNames;
    }

    public void setCallStats(int callRowCount, int callColumnCount, String[] callColumnNames) {
        this.callRowCount = callRowCount;
        this.callColumnCount = callColumnCount;
        this.callColumnNames = callColumnNames;
    }

    public String[] getSmsColumnNames() {
        return smsColumnNames;
    }

    public int getMmsRowCount() {
        return mmsRowCount;
    }

    public int getMmsColumnCount() {
        return mmsColumnCount;
    }

    public String[] getMmsColumnNames() {
        return mmsColumnNames;
    }

    public int getCallRowCount() {
        return callRowCount;
    }

    public int getCallColumnCount() {
        return callColumnCount;
    }

    public String[] getCallColumnNames() {
        return callColumnNames;
    }
}
