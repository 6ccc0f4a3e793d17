/*
 * Empty interface with no methods declared in this package.
 */
package com.velsalin.rolo.ui.support;

public interface BackupObserver {
}
