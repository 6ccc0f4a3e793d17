/*
 * Adapts the verification BaseLogger to an analytics Logger chosen by application key. A null or
 * empty key uses the manager's fallback logger. Any other key reuses the manager's cached Client
 * for that key or creates and stores a new one. logPriority maps numeric priorities to severities
 * and forwards each message. release marks the logger finalized, flushes the client and drops the
 * logger, after which messages go only to the Android log.
 */
package com.sinch.verification.analytics;

import android.content.Context;
import android.util.Log;

import com.sinch.sanalytics.client.Client;
import com.sinch.sanalytics.client.LogSeverity;
import com.sinch.sanalytics.client.Logger;
import com.sinch.verification.internal.logging.BaseLogger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SanalyticsLogger extends BaseLogger {
  private String appKey;
  private Logger logger;
  private final AtomicBoolean finalized;

  public SanalyticsLogger(Context context, String appKey) {
    this.appKey = appKey;
    SanalyticsManager manager = SanalyticsHolder.getInstance();
    Logger logger;
    if (appKey == null) {
      Log.w("sanalytics", "Application key is null, using fallback logger.");
      logger = manager.fallbackLogger;
    } else if (!appKey.isEmpty()) {
      // Clients are cached by key, so loggers built with the same key share one client.
      Client client = (Client) manager.clientsByKey.get(appKey);
      if (client == null) {
        client = manager.createClient(context, appKey);
        manager.clientsByKey.put(appKey, client);
      }
      logger = client.logger();
    } else {
      Log.w("sanalytics", "Application key is empty, using fallback logger.");
      logger = manager.fallbackLogger;
    }
    this.logger = logger;
    finalized = new AtomicBoolean(false);
  }

  @Override
  public final void logPriority(int n, String str, Map<String, String> map) {
    // Checked first so that calls after release never touch the nulled logger; in that case the
    // map is not logged.
    if (finalized.get()) {
      Log.w("sanalytics", "sanalytics logger has been finalized");
      Log.w("sanalytics", str);
      return;
    }
    Logger l = this.logger;
    LogSeverity severity;
    // Values follow android.util.Log priorities: 2 (VERBOSE) and 3 (DEBUG) become DEBUG, 4 becomes
    // INFO, 5 becomes WARNING, and 6 (ERROR) and 7 (ASSERT) become ERROR; any other value throws.
    switch (n) {
      case 2:
      case 3:
        severity = LogSeverity.DEBUG;
        break;
      case 4:
        severity = LogSeverity.INFO;
        break;
      case 5:
        severity = LogSeverity.WARNING;
        break;
      case 6:
      case 7:
        severity = LogSeverity.ERROR;
        break;
      default:
        throw new IllegalArgumentException("Severity " + n + " not handled.");
    }
    l.log(severity, str, map);
  }

  @Override
  public final void flushClient() {
    Client client = (Client) SanalyticsHolder.getInstance().clientsByKey.get(appKey);
    if (client != null) {
      client.flush();
    }
  }

  @Override
  public final void release() {
    // The flag is set before flushing and nulling, so later logPriority calls take the
    // early-return path.
    finalized.set(true);
    flushClient();
    logger = null;
  }
}
