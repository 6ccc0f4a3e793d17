/*
 * Callback contract through which a backup run reports progress, completion and error codes.
 */
package com.velsalin.rolo.ui.support;

public interface BackupCallback {
    void onBackupCompleted(BackupProgress progress);
    void onBackupError(int code);
    void onBackupProgress(BackupProgress progress);
}
