/*
 * Implements the analytics library's HttpClient by turning each request into a task HttpRequest
 * and sending it through the HttpService that the provider holds weakly. An unparseable URL or a
 * collected service is reported through completeExceptionally, and responses return through
 * HttpCallbackAdapter.
 */
package com.sinch.verification.analytics;

import com.sinch.task.HttpRequest;
import com.sinch.task.RequestOptions;
import com.sinch.sanalytics.client.HttpClient;
import com.sinch.sanalytics.client.HttpRequestCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import com.sinch.verification.internal.network.HttpService;

final class VerificationHttpClient implements HttpClient {
  private HttpClientProvider provider;

  VerificationHttpClient(HttpClientProvider provider) {
    this.provider = provider;
  }

  @Override
  public final void sendHttpRequest(
          String httpMethod,
          String url,
          Map<String, String> headers,
          byte[] payload,
          HttpRequestCallback httpRequestCallback) {
    URL newUrl;
    try {
      newUrl = new URL(url);
    } catch (MalformedURLException exception) {
      // Returning here means no request is sent for an unparseable URL.
      httpRequestCallback.completeExceptionally(exception);
      return;
    }

    // This is null once the service has been garbage collected.
    HttpService httpService = (HttpService) provider.serviceRef.get();

    if (httpService != null) {
      String requestId = null;
      assert headers != null;
      // Three spellings of the request-id header are tried in turn, and a null or empty value
      // falls through; for example, {"x-request-id": "abc"} yields abc after two misses.
      if (headers != null) {
        requestId = headers.get("X-Request-Id");
        if (!HttpClientProvider.isNonEmpty(requestId)) {
          requestId = headers.get("X-Request-ID");
        }
        if (!HttpClientProvider.isNonEmpty(requestId)) {
          requestId = headers.get("x-request-id");
        }
        if (!HttpClientProvider.isNonEmpty(requestId)) {
          requestId = null;
        }
      }

      // With no usable header value, a fresh random UUID becomes the request id.
      if (requestId == null) {
        requestId = UUID.randomUUID().toString();
      }

      HttpRequest taskHttpRequest = new HttpRequest(requestId, newUrl, httpMethod, headers, payload);
      int requestType = HttpClientProvider.classifyUrl(newUrl);
      // The type is 1 for configuration URLs and -1 for all others, and the provider's shared
      // transport is passed with it.
      RequestOptions requestOptions = new RequestOptions(requestType, null, provider.transport);
      HttpCallbackAdapter callback = new HttpCallbackAdapter(httpRequestCallback);
      httpService.send(taskHttpRequest, callback, requestOptions);
    } else {
      httpRequestCallback.completeExceptionally(new IllegalStateException("The verification http service reference is no longer valid."));
    }
  }
}
