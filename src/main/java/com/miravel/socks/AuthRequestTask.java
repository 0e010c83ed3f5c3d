/*
 * Second step of the SOCKS5 handshake: it waits for the server's method choice in answer to the
 * greeting. If the server picked username/password authentication, it sends the login as a version
 * 1 sub-negotiation and then schedules AuthReplyTask. Any other reply, or an I/O error, reports
 * status -1.
 */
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

      // Nothing to read yet, so it polls again in 10 ms on a new timer; cancelling the old timer
      // from inside its own task still lets this run finish.
      if (available <= 0)
      {
        socket.timer.cancel();

        socket.timer = new Timer();

        socket.timer.schedule(new AuthRequestTask(socket), 10L);
      }
      else
      {

        // Only bytes that are already available are read, and the first two of them are checked.
        byte[] reply = new byte[available];

        socket.input.readFully(reply);

        if (reply[0] != 5 || reply[1] != 2) // SOCKS protocol version 5, auth with user/pass
        {
          socket.notifyStatus(-1);
        }
        else
        {
          // prepare user and pass
          byte[] head = new byte[2];

          head[0] = (byte) 0x01;

          head[1] = (byte) socket.user.length();

          byte[] userBytes = socket.user.getBytes();

          byte[] passwordLength = new byte[1];

          passwordLength[0] = (byte) socket.socksPassword.length();

          byte[] passwordBytes = socket.socksPassword.getBytes();

          // Layout: 0x01, user length, user bytes, password length, password bytes.
          byte[] request = new byte[head.length + userBytes.length + passwordLength.length + passwordBytes.length];

          System.arraycopy(head, 0, request, 0, head.length);

          System.arraycopy(userBytes, 0, request, head.length, userBytes.length);

          System.arraycopy(passwordLength, 0, request, head.length + userBytes.length, passwordLength.length);

          System.arraycopy(passwordBytes, 0, request, head.length + userBytes.length + passwordLength.length,
                           passwordBytes.length);

          socket.output.write(request);

          socket.output.flush();

          socket.timer.cancel();

          socket.timer = new Timer();

          socket.timer.schedule(new AuthReplyTask(socket), 10L);
        }
      }
    }
    catch (final IOException e)
    {
      e.printStackTrace();

      socket.notifyStatus(-1);
    }
  }
}
