package eu.evlavan.homer.core;

import eu.evlavan.homer.Connection;

public interface DeviceCallback
{
  /**
   * Completion and per-device results arrive through separate callbacks.
   */
  public abstract void onScanComplete();

  public abstract void onDeviceFound(Connection device);
}
