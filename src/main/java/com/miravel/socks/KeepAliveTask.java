/*
 * Writes a single zero byte to the proxy connection every 25 ms, each time on a fresh timer; the
 * first failed write cancels the timer and ends the cycle.
 */
package com.miravel.socks;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

final class KeepAliveTask extends TimerTask
{
  final SocksSocket socket;

  KeepAliveTask(final SocksSocket sock)
  {
    socket = sock;
  }

  @Override
  public final void run()
  {
    try
    {
      socket.output.write(0);

      socket.output.flush();
    }
    catch (final IOException e)
    {
      socket.keepAliveTimer.cancel();

      return;
    }

    socket.keepAliveTimer.cancel();

    socket.keepAliveTimer = new Timer();

    KeepAliveTask task = new KeepAliveTask(socket);

    socket.keepAliveTimer.schedule(task, 25L);
  }
}
