package eu.evlavan.homer.discovery;

import eu.evlavan.homer.Connection;

public abstract interface DeviceListener
{
  public abstract void onDeviceFound(Connection device);
  
  /**
   * WifiDiscovery matches lost devices by deviceUUID, so deviceUUID must be non-empty.
   */
  public abstract void onDeviceLost(Connection device);
}
