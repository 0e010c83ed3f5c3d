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

      if (available <= 0)
      {
        socket.timer.cancel();

        socket.timer = new Timer();

        AuthReplyTask task = new AuthReplyTask(socket);

        socket.timer.schedule(task, 10L);
      }
      else
      {
        byte[] rep = new byte[available];

        socket.input.readFully(rep);

        String dbg = SocksSocket.toHex(rep);

        int statusCode = rep[1];

        if (statusCode != 0)
        {
          socket.notifyStatus(-2);
        }
        else
        {
          String[] ips;

          String s = "_connIp > " + socket.targetHost;

          ips = socket.targetHost.split("\\.");

          if (ips.length != 4 ||
              !(SocksSocket.isNumeric(ips[0]) &&
                SocksSocket.isNumeric(ips[1]) &&
                SocksSocket.isNumeric(ips[2]) &&
                SocksSocket.isNumeric(ips[3])))
          {
            InetAddress ia = InetAddress.getByName(socket.targetHost);

            socket.targetHost = ia.getHostAddress();

            ips = socket.targetHost.split("\\.");
          }

          if (ips.length == 4)
          {
            int[] addrArynum = new int[]{Integer.valueOf(ips[0]),
                                         Integer.valueOf(ips[1]),
                                         Integer.valueOf(ips[2]),
                                         Integer.valueOf(ips[3])};

            byte[] myBytes = null;

            if (socket.mode == SocksSocket.COMMAND_CONNECT)
            {
              s = "_connIp " + socket.targetHost;

              s = "_connPort " + socket.targetPort;

              myBytes = new byte[10];

              myBytes[0] = (byte) 5;

              myBytes[1] = (byte) socket.mode;

              myBytes[2] = (byte) 0;

              myBytes[3] = (byte) 1;

              myBytes[4] = (byte) addrArynum[0];

              myBytes[5] = (byte) addrArynum[1];

              myBytes[6] = (byte) addrArynum[2];

              myBytes[7] = (byte) addrArynum[3];

              myBytes[8] = (byte) (socket.targetPort >> 8);

              myBytes[9] = (byte) socket.targetPort;
            }
            else
            {
              myBytes = new byte[10];

              myBytes[0] = (byte) 5;

              myBytes[1] = (byte) socket.mode;

              myBytes[2] = (byte) 0;

              myBytes[3] = (byte) 1;
            }

            socket.output.write(myBytes);

            socket.output.flush();

            socket.timer.cancel();

            socket.timer = new Timer();

            ConnectReplyTask task = new ConnectReplyTask(socket);

            socket.timer.schedule(task, 10L);
          }
          else
          {
            s = "ip len " + ips.length;

            socket.notifyStatus(-3);
          }
        }
      }
    }
    catch (final IOException e)
    {
      String s = "error " + e.getMessage();

      e.printStackTrace();

      socket.notifyStatus(e instanceof UnknownHostException ? -3 : -1);
    }
  }
}
