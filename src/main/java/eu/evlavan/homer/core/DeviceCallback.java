package eu.evlavan.homer.core;

import eu.evlavan.homer.Connection;

public interface DeviceCallback
{
  /**
   * A tap on the status bar and a connection chosen there arrive through separate callbacks.
   */
  public abstract void onStatusTapped();

  public abstract void onConnectionSelected(Connection connection);
}
