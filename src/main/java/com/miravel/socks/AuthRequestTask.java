package com.miravel.socks;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

final class AuthRequestTask extends TimerTask
{
  final SocksSocket socket;

  AuthRequestTask(final SocksSocket sock)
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

        socket.timer.schedule(new AuthRequestTask(socket), 10L);
      }
      else
      {

        byte[] rep = new byte[available];

        socket.input.readFully(rep);

        String dbg = SocksSocket.toHex(rep);

        if (rep[0] != 5 || rep[1] != 2) // SOCKS protocol version 5, auth with user/pass
        {
          socket.notifyStatus(-1);
        }
        else
        {
          // prepare user and pass
          byte[] bytes1 = new byte[2];

          bytes1[0] = (byte) 0x01;

          bytes1[1] = (byte) socket.user.length();

          byte[] bytes2 = socket.user.getBytes();

          byte[] bytes3 = new byte[1];

          bytes3[0] = (byte) socket.socksPassword.length();

          byte[] bytes4 = socket.socksPassword.getBytes();

          byte[] bytes = new byte[bytes1.length + bytes2.length + bytes3.length + bytes4.length];

          System.arraycopy(bytes1, 0, bytes, 0, bytes1.length);

          System.arraycopy(bytes2, 0, bytes, bytes1.length, bytes2.length);

          System.arraycopy(bytes3, 0, bytes, bytes1.length + bytes2.length, bytes3.length);

          System.arraycopy(bytes4, 0, bytes, bytes1.length + bytes2.length + bytes3.length,
                           bytes4.length);

          dbg = SocksSocket.toHex(bytes);

          socket.output.write(bytes);

          socket.output.flush();

          socket.timer.cancel();

          socket.timer = new Timer();

          socket.timer.schedule(new AuthReplyTask(socket), 10L);
        }
      }
    }
    catch (final IOException e)
    {
      String s = "error " + e.getMessage();

      e.printStackTrace();

      socket.notifyStatus(-1);
    }
  }
}
