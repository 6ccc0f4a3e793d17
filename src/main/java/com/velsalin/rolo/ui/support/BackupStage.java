/*
 * Named stages a backup can pass through, from start to completion.
 */
package com.velsalin.rolo.ui.support;

public enum BackupStage {
	STARTED, DATA_READ, DATA_WRITE, DATA_UPLOAD, PAUSED, COMPLETED
}
