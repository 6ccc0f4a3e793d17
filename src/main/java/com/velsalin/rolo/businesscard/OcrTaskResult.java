package com.velsalin.rolo.businesscard;

/**
 * State of one business card recognition task on the OCR service, as its getTaskStatus call
 * reports it: the task id, its status and, when completed, where its result can be downloaded.
 */
public class OcrTaskResult {

    /** Status of a recognition task. */
    public enum TaskStatus {
        Unknown, Submitted, Queued, InProgress, Completed, ProcessingFailed, Deleted, NotEnoughCredits
    }

    public String id;
    public TaskStatus status = TaskStatus.Unknown;
    public String resultUrl;

    /** True while the task is still waiting or being recognised, i.e. its status is not final yet. */
    public boolean isReady() {
        return status == TaskStatus.Submitted || status == TaskStatus.Queued || status == TaskStatus.InProgress;
    }

    static TaskStatus parseStatus(String value) {
        if (value != null) {
            for (TaskStatus s : TaskStatus.values()) {
                if (s.name().equalsIgnoreCase(value)) {
                    return s;
                }
            }
        }
        return TaskStatus.Unknown;
    }
}
