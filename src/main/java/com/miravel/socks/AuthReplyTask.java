/*
 * Third step of the SOCKS5 handshake: it polls for the server's answer to the username/password
 * login. On success it sends the request carrying the command in SocksSocket.mode and hands off to
 * ConnectReplyTask. Status -2 reports a rejected login, -3 a target that cannot be given as an
 * IPv4 address, and -1 any other I/O failure.
 */
package com.miravel.socks;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

final class AuthReplyTask extends TimerTask
{
  final SocksSocket socket;

  AuthReplyTask(final SocksSocket sock)
  {
    socket = sock;
  }

  @Override
  public final void run()
  {
    try
    {
      int available = socket.input.available();

      // No data yet: the timer is cancelled, which still lets this running task finish, and a
      // fresh timer retries in 10 ms.
      if (available <= 0)
      {
        socket.timer.cancel();

        socket.timer = new Timer();

        AuthReplyTask task = new AuthReplyTask(socket);

        socket.timer.schedule(task, 10L);
      }
      else
      {
        byte[] reply = new byte[available];

        socket.input.readFully(reply);

        // The second byte is the login status, and zero means accepted.
        int statusCode = reply[1];

        if (statusCode != 0)
        {
          socket.notifyStatus(-2);
        }
        else
        {
          String[] ips;

          ips = socket.targetHost.split("\\.");

          if (ips.length != 4 ||
              !(SocksSocket.isNumeric(ips[0]) &&
                SocksSocket.isNumeric(ips[1]) &&
                SocksSocket.isNumeric(ips[2]) &&
                SocksSocket.isNumeric(ips[3])))
          {
            InetAddress resolved = InetAddress.getByName(socket.targetHost);

            socket.targetHost = resolved.getHostAddress();

            ips = socket.targetHost.split("\\.");
          }

          // An IPv6 result has no dots, so it splits into one part and ends with status -3.
          if (ips.length == 4)
          {
            int[] octets = new int[]{Integer.valueOf(ips[0]),
                                         Integer.valueOf(ips[1]),
                                         Integer.valueOf(ips[2]),
                                         Integer.valueOf(ips[3])};

            byte[] request = null;

            if (socket.mode == SocksSocket.COMMAND_CONNECT)
            {
              request = new byte[10];

              request[0] = (byte) 5;

              request[1] = socket.mode;

              request[2] = (byte) 0;

              request[3] = (byte) 1;

              request[4] = (byte) octets[0];

              request[5] = (byte) octets[1];

              request[6] = (byte) octets[2];

              request[7] = (byte) octets[3];

              // The port goes out big-endian: 8080 becomes 31, then 144.
              request[8] = (byte) (socket.targetPort >> 8);

              request[9] = (byte) socket.targetPort;
            }
            else
            {
              // For other commands, the address and port bytes stay zero.
              request = new byte[10];

              request[0] = (byte) 5;

              request[1] = socket.mode;

              request[2] = (byte) 0;

              request[3] = (byte) 1;
            }

            socket.output.write(request);

            socket.output.flush();

            socket.timer.cancel();

            socket.timer = new Timer();

            ConnectReplyTask task = new ConnectReplyTask(socket);

            socket.timer.schedule(task, 10L);
          }
          else
          {
            socket.notifyStatus(-3);
          }
        }
      }
    }
    catch (final IOException e)
    {
      e.printStackTrace();

      socket.notifyStatus(e instanceof UnknownHostException ? -3 : -1);
    }
  }
}
