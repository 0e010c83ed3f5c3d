package eu.evlavan.homer.core;

import eu.evlavan.homer.Connection;

public abstract interface DeviceScanListener
{
  public abstract void onDeviceEvent(Connection paramConnection);
  
  public abstract void onDeviceEvent(Connection paramConnection, int paramInt);
  
  /**
   * Overall scan progress as an int, separate from per-device progress.
   */
  public abstract void onDeviceEvent(int paramInt);
}
