/*
 * Receives integer status codes; the SOCKS tasks send negative ones for failures.
 */
package com.miravel.socks;

public interface StatusListener
{
  /**
   * @param status The status of the operation.
   */
  void onStatus(int status);
}
