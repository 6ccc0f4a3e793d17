/*
 * Mutable holder for one backup run's counts: performBackup sets the items found before copying
 * and the rows inserted afterwards, and the start time is stamped on construction.
 */
package com.velsalin.rolo.ui.support;

public class BackupProgress {

    private int dataType;
    private int itemsToBackup;
    private int totalItems;
    private long startTime;

    public BackupProgress(int dataType){
        this.dataType = dataType;
        startTime = System.currentTimeMillis();
    }

    public int getItemsToBackup() {
        return itemsToBackup;
    }

    public void setItemsToBackup(int itemsToBackup) {
        this.itemsToBackup = itemsToBackup;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }
};
