/*
 * Bridges task-layer HTTP callbacks to the analytics library's HttpRequestCallback.
 */
package com.sinch.verification.analytics;

import com.sinch.task.HttpResponse;
import com.sinch.task.TaskCallback;
import com.sinch.sanalytics.client.HttpRequestCallback;

final class HttpCallbackAdapter implements TaskCallback {
  private HttpRequestCallback callback;

  HttpCallbackAdapter(HttpRequestCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onError(HttpResponse response) {
    // An error response still completes the callback normally, not exceptionally, passing on its
    // status code, headers and body.
    callback.complete(response.statusCode, response.headers, response.body);
  }

  @Override
  public final void onException(Exception exception) {
    callback.completeExceptionally(exception);
  }
}
