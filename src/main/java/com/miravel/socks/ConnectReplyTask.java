/*
 * Final handshake step: it reads the server's reply header to the SOCKS5 request. For a successful
 * connect it signals readiness at once. For a UDP associate it first reads the relay address and
 * port, restarts the keep-alive timer and then signals. Other replies report -3, and I/O errors
 * report -1.
 */
package com.miravel.socks;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

final class ConnectReplyTask extends TimerTask
{
  final SocksSocket socket;

  ConnectReplyTask(final SocksSocket sock)
  {
    socket = sock;
  }

  @Override
  public final void run()
  {
    try
    {
      int available = socket.input.available();

      if (available <= 0)
      {
        socket.timer.cancel();

        socket.timer = new Timer();

        ConnectReplyTask task = new ConnectReplyTask(socket);

        socket.timer.schedule(task, 10L);
      }
      else
      {
        // Reply header: version, status, a reserved byte that is discarded, and the address type.
        int version = socket.input.readByte();

        int status = socket.input.readByte();

        socket.input.readByte();

        int addressType = socket.input.readByte();

        if (version == 5 && status == 0)
        {
          if (socket.mode == SocksSocket.COMMAND_CONNECT)
          {
            socket.notifyReady();

          }
          else
          {
            byte[] bytes;

            // Type 1 is four IPv4 bytes and type 3 is a length-prefixed name; anything else is
            // read as 16 IPv6 bytes.
            if (addressType == 1)
            {
              bytes = new byte[4];

              socket.input.readFully(bytes);

              socket.relayAddress = InetAddress.getByAddress(bytes);

            }
            else if (addressType == 3)
            {
              // The mask reads the length byte as unsigned, so 0xC8 gives 200 rather than -56.
              int length = socket.input.readByte() & 0xFF;

              bytes = new byte[length];

              socket.input.readFully(bytes);

              socket.relayAddress = InetAddress.getByName(new String(bytes));

            }
            else
            {
              bytes = new byte[16];

              socket.input.readFully(bytes);

              socket.relayAddress = InetAddress.getByAddress(bytes);
            }

            // Two bytes, big-endian, read as a value from 0 to 65535.
            socket.relayPort = socket.input.readUnsignedShort();

            socket.releaseListener();

            socket.keepAliveTimer.cancel();

            socket.keepAliveTimer = new Timer();

            KeepAliveTask task = new KeepAliveTask(socket);

            socket.keepAliveTimer.schedule(task, 25L);

            socket.notifyReady();
          }

        }
        else
        {
          socket.notifyStatus(-3);
        }
      }
    }
    catch (final IOException e)
    {
      socket.notifyStatus(-1);
    }
  }
}
