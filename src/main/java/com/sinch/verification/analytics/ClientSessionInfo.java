/*
 * Holds per-session identifiers for analytics clients: a random UUID session id, the app's cache
 * directory path, and a device id.
 */
package com.sinch.verification.analytics;

import android.content.Context;

import java.util.UUID;

import com.sinch.task.DeviceUtils;

final class ClientSessionInfo {
  String sessionId;
  String cacheDirectory;
  String deviceId;

  ClientSessionInfo(Context context) {
    sessionId = UUID.randomUUID().toString();
    cacheDirectory = context.getCacheDir().getAbsolutePath();
    deviceId = DeviceUtils.getDeviceId(context);
  }
}
