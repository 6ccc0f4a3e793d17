/*
 * Holds one blocked_list row as read by BlockedLogStore.readBlockedEntry; BlockManager keys its
 * map by normalizedNumber. Only label, number and normalizedNumber have getters; the id, type and
 * times can be set but are not read back through this class.
 */
package com.velsalin.rolo.blocking;

public class BlockedEntry {

    private String blockedId;
    private String label;
    private String number;
    /**
     * Read from the data1 column; it is the lookup key in BlockManager and the column
     * unblockNumbers matches on.
     */
    private String normalizedNumber;
    private int blockType;
    private long createdTime;
    private long updateTime;

    public String getLabel() {
        return label;
    }

    public void setBlockType(int blockType) {
        this.blockType = blockType;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setBlockedId(String blockedId) {
        this.blockedId = blockedId;
    }

    public String getNumber() {
        return number;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }
}
