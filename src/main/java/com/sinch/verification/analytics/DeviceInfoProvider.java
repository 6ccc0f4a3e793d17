/*
 * Provider that builds a DeviceInfoImpl from its argument, which must be an Android Context.
 */
package com.sinch.verification.analytics;

import com.sinch.sanalytics.client.spi.Provider;

final class DeviceInfoProvider implements Provider {
  @Override
  public final Object newInstance(Object o) {
    return new DeviceInfoImpl((android.content.Context) o);
  }
}
