/*
 * Gives the analytics library a VerificationHttpClient bound to this provider, which holds a weak
 * reference to the HttpService and one HttpTransport that every request reuses.
 */
package com.sinch.verification.analytics;

import com.sinch.task.HttpTransport;
import com.sinch.sanalytics.client.spi.Provider;

import java.lang.ref.WeakReference;
import java.net.URL;

import com.sinch.verification.internal.network.HttpService;
import com.sinch.verification.internal.logging.ErrorHandler;

class HttpClientProvider implements Provider {
  WeakReference<HttpService> serviceRef;

  HttpTransport transport;

  HttpClientProvider(HttpService httpService) {
    // The reference is weak, so the service can be collected; once it is, clients fail their
    // requests with IllegalStateException.
    serviceRef = new WeakReference<>(httpService);
    transport = new HttpTransport(new ErrorHandler());
  }

  /**
   * Returns 1 when the lowercased URL contains "configuration" and -1 otherwise; for example,
   * ".../Configuration/x" gives 1.
   */
  static int classifyUrl(URL url) {
    String urlString = url.toString().toLowerCase();
    if (urlString.contains("configuration")) {
      return 1;
    }
    return -1;
  }

  static boolean isNonEmpty(String str) {
    return str != null && !str.isEmpty();
  }

  @Override
  public Object newInstance(Object config) {
    return new VerificationHttpClient(this);
  }
}
