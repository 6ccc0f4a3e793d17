/*
 * Holds the process-wide SanalyticsManager, created eagerly when this class is first loaded.
 */
package com.sinch.verification.analytics;

public final class SanalyticsHolder {
  private static final SanalyticsManager instance = new SanalyticsManager();

  public static SanalyticsManager getInstance() {
    return instance;
  }
}
