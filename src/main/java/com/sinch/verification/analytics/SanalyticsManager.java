/*
 * Sets up analytics for the process. The constructor registers system-preferences, device-info and
 * HTTP-client providers with the analytics library. createClient builds the clients that
 * SanalyticsLogger caches in clientsByKey. It tries to load the native library from app assets,
 * and returns a no-op client if the library is still not loaded. Session details are created on
 * the first real build and reused after that, so every real client in the process shares one
 * session id and device id.
 */
package com.sinch.verification.analytics;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.sinch.sanalytics.client.Client;
import com.sinch.sanalytics.client.ClientBuilder;
import com.sinch.sanalytics.client.LogSeverity;
import com.sinch.sanalytics.client.Logger;
import com.sinch.sanalytics.client.NativeLibraryException;
import com.sinch.sanalytics.client.android.AndroidClientBuilder;
import com.sinch.sanalytics.client.android.DefaultGlobalNativeLibLoader;
import com.sinch.sanalytics.client.android.DefaultSystemPreferencesProvider;
import com.sinch.sanalytics.client.android.LocalLogging;
import com.sinch.sanalytics.client.spi.DeviceInfo;
import com.sinch.sanalytics.client.spi.HttpClient;
import com.sinch.sanalytics.client.spi.SystemPreferences;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import com.sinch.verification.internal.network.ServiceRegistry;

public final class SanalyticsManager {
  /**
   * Read only inside createClient, so it must be set before a client is built to lower the local
   * log severity to DEBUG.
   */
  public boolean debugLogging = false;
  public final ConcurrentMap clientsByKey = new ConcurrentHashMap();
  public final Logger fallbackLogger;
  /**
   * Null until the first createClient call that gets past the native-library check.
   */
  private ClientSessionInfo sessionInfo;

  SanalyticsManager() {
    // Registering the providers here puts them in place before any client is built.
    SystemPreferences.registerProvider(new DefaultSystemPreferencesProvider());
    DeviceInfo.registerProvider(new DeviceInfoProvider());
    HttpClient.registerProvider(new HttpClientProvider(ServiceRegistry.getHttpService()));
    fallbackLogger = new FallbackLogger();
  }

  public final Client createClient(Context context, String appKey) {
    try {
      // Skipped once the library is loaded, so the asset is not read again after a successful
      // load.
      if (!DefaultGlobalNativeLibLoader.isNativeLibraryIsLoaded()) {
        Log.i("sanalytics", "Loading sanalytics library from assets/");
        DefaultGlobalNativeLibLoader
                .loadNativeLibrary(context.getAssets().open("embedded_libs/armeabi/libsanalytics.so.bin", AssetManager.ACCESS_STREAMING));
      }
    } catch (IOException | NativeLibraryException e) {
      Log.i("sanalytics", "Failed to load sanalytics native library");
    }

    if (!DefaultGlobalNativeLibLoader.isNativeLibraryIsLoaded()) {
      Log.i("sanalytics", "Falling back to using a no-op sanalytics client");
      return AndroidClientBuilder.buildNoOpClient();
    }

    ClientBuilder builder = AndroidClientBuilder.builder(context);
    if (sessionInfo == null) {
      sessionInfo = new ClientSessionInfo(context);
    }

    try {
      if (debugLogging) {
        LocalLogging.setMinimumSeverity(LogSeverity.DEBUG);
      }
      // Clients flush every 30 seconds; a MalformedURLException from the literal URL is logged and
      // rethrown unchecked.
      return builder.baseUrl(new URL("https://clientlogs.sinch.com"))
              .flushInterval(30, TimeUnit.SECONDS)
              .deviceId(sessionInfo.deviceId)
              .databaseDirectory(sessionInfo.cacheDirectory)
              .appId(appKey)
              .logSessionId(sessionInfo.sessionId)
              .appVersion("1.4.1")
              .build();
    } catch (MalformedURLException e) {
      Log.e("sanalytics", "Failed to initialize sanalytics client:", e);
      throw new RuntimeException(e);
    }
  }
}
