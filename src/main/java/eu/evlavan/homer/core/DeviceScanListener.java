package eu.evlavan.homer.core;

import eu.evlavan.homer.Connection;

public abstract interface DeviceScanListener
{
  public abstract void onDeviceFound(Connection paramConnection);
  
  public abstract void onDeviceProgress(Connection paramConnection, int paramInt);
  
  /**
   * Overall scan progress as an int, separate from per-device progress.
   */
  public abstract void onScanProgress(int paramInt);
}
