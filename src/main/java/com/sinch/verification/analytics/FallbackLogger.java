/*
 * Logger used when no analytics client is available: each overload flattens its input into one
 * string and writes it to the Android log under a fixed tag, chosen by severity.
 */
package com.sinch.verification.analytics;

import android.util.Log;

import com.sinch.sanalytics.client.LogSeverity;
import com.sinch.sanalytics.client.Logger;

import java.util.Map;

final class FallbackLogger implements Logger {
  private static void writeLog(LogSeverity logSeverity, String message) {
    assert message != null;
    switch (logSeverity) {
      // DEBUG messages are dropped, so only INFO, WARNING and ERROR reach the Android log.
      case DEBUG:
        break;
      case INFO:
        Log.i("sanalytics-fallback", message);
        break;
      case WARNING:
        Log.w("sanalytics-fallback", message);
        break;
      case ERROR:
        Log.e("sanalytics-fallback", message);
        break;
      default:
        throw new IllegalArgumentException(
                "Severity " + logSeverity + " not handled.");
    }
  }

  @Override
  public final void log(LogSeverity logSeverity, String str) {
    writeLog(logSeverity, str);
  }

  @Override
  public final void log(LogSeverity logSeverity, String str, Map<String, String> map) {
    // The message and then the map's toString are joined with no separator; a null part is
    // skipped, so two nulls log an empty string.
    StringBuilder sb = new StringBuilder();
    if (str != null) {
      sb.append(str);
    }
    if (map != null) {
      sb.append(map);
    }
    writeLog(logSeverity, sb.toString());
  }

  @Override
  public final void log(LogSeverity logSeverity, Map<String, String> map) {
    // String.valueOf turns a null map into the text "null".
    writeLog(logSeverity, String.valueOf(map));
  }
}
