/*
 * Callback run once the SOCKS5 handshake succeeds; it receives the socket and a writer on its
 * output stream.
 */
package com.miravel.socks;

import java.io.BufferedWriter;

public interface ReadyHandler
{
  /**
   * This method is called after the socks connection is ready for transmission
   *
   * @param conn   The connection to the server
   * @param writer The writer to use for transmission
   */
  void onReady(SocksSocket conn,
               BufferedWriter writer);
}
