/*
 * Socket to a SOCKS5 proxy that runs its handshake on timers after construction. The constructor
 * connects, sends the greeting and schedules AuthRequestTask. That task, AuthReplyTask and
 * ConnectReplyTask then share this object's streams, timer, target and login fields, and each one
 * replaces the timer to schedule the next step. Success ends in notifyReady, and failure ends in
 * notifyStatus with a negative code.
 */
package com.miravel.socks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;

public final class SocksSocket extends Socket
{
  public static byte COMMAND_CONNECT = 1;

  public static byte COMMAND_UDP_ASSOCIATE = 3;

  byte mode = COMMAND_CONNECT;

  Timer keepAliveTimer;

  DataInputStream input;

  DataOutputStream output;

  Timer timer;

  int targetPort;

  // the relay's address and port from the reply to a UDP associate
  public InetAddress relayAddress;

  public int relayPort;

  String user;

  String socksPassword;

  String targetHost;

  private ProxyConfig config;

  private StatusListener statusListener;

  private ReadyHandler readyHandler;

  private SocketListener listener;

  private BufferedReader reader;

  private BufferedWriter writer;

  public SocksSocket()
  {
    // Only the keep-alive timer is created; the streams and handshake fields stay null.
    keepAliveTimer = new Timer();
  }

  public SocksSocket(final ProxyConfig config,
                     final byte socksMode,
                     final ReadyHandler readyHandler,
                     final StatusListener statusListener)
    throws IOException
  {
    super(config.getHost(), config.getSocksPort());

    keepAliveTimer = new Timer();

    // Blocking reads give up after 5 seconds with an IOException, which the tasks report as status
    // -1.
    setSoTimeout(5000);

    this.config = config;

    mode = socksMode;

    input = new DataInputStream(getInputStream());

    output = new DataOutputStream(getOutputStream());

    // reader and writer wrap the same socket streams as input and output; only writer is handed
    // out, through notifyReady.
    reader = new BufferedReader(new InputStreamReader(getInputStream()));

    writer = new BufferedWriter(new OutputStreamWriter(getOutputStream()));

    this.readyHandler = readyHandler;

    this.statusListener = statusListener;

    setKeepAlive(true);

    user = config.getUsername();

    socksPassword = config.getSocksPassword();

    targetHost = config.getTargetHost();

    targetPort = config.getTargetPort();

    // Version 5, one method offered, and that method is 2, username and password.
    byte[] greeting = new byte[]{5, (byte) 1, (byte) 2};

    output.write(greeting);

    output.flush();

    timer = new Timer();

    AuthRequestTask task = new AuthRequestTask(this);

    timer.schedule(task, 10L);
  }

  public static boolean isNumeric(String str)
  {
    // An empty string counts as numeric, because the loop never runs.
    boolean result = true;

    for (char c : str.toCharArray())
    {
      if (Character.isDigit(c))
      {
        result = true;
      }
      else
      {
        result = false;
        break;
      }
    }

    return result;
  }

  public final void notifyReady()
  {
    if (readyHandler != null)
    {
      readyHandler.onReady(this, writer);
    }
  }

  public final void notifyStatus(final int status)
  {
    if (statusListener != null)
    {
      statusListener.onStatus(status);
    }
  }

  public final void releaseListener()
  {
    if (listener != null)
    {
      // The listener interface declares no callback to invoke.
      SocketListener current = listener;
    }
  }
}
