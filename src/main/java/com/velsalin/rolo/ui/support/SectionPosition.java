package com.velsalin.rolo.ui.support;

/**
 * Where one section of the search results sits in the list: the row of its header, its first item
 * and its last row. Nothing placed yet is -1, so the first section's header comes at row 0.
 */
public class SectionPosition {

    private int headerPosition = -1;
    private int itemStart = -1;
    private int lastPosition = -1;

    public int getHeaderPosition() {
        return headerPosition;
    }

    public void setHeaderPosition(int headerPosition) {
        this.headerPosition = headerPosition;
    }

    public void setItemStart(int itemStart) {
        this.itemStart = itemStart;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }
}
