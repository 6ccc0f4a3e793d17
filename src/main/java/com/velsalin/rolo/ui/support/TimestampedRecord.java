package com.velsalin.rolo.ui.support;

/**
 * State of one restore run: the stage it is in (its image), when it started and ended, how many items
 * it has to restore (retry count) and how many it restored (progress).
 */
public class TimestampedRecord {

    private BackupStage image;
    private int progressPercent;
    private int retryCount;
    private long startTime;
    private long endTime;

    public void setImage(BackupStage image) {
        this.image = image;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
