/*
 * Mutable holder for the proxy host and port, the login, and the target host and port, which the
 * SocksSocket constructor reads once; later changes do not reach a socket that is already open.
 */
package com.miravel.socks;

public final class ProxyConfig
{
  private String host;

  private int socksPort;

  private String username;

  private String socksPassword;

  private String targetHost;

  private int targetPort;

  private int backupPort;

  public ProxyConfig()
  {
    // Defaults: empty strings, port 1080 (the standard SOCKS port) for the proxy, and target port
    // 80.
    host = "";
    socksPort = 1080;
    username = "";
    socksPassword = "";
    targetHost = "";
    targetPort = 80;
    backupPort = 6666;
  }

  public final String getHost()
  {
    return host;
  }

  public final void setSocksPort(final int value)
  {
    socksPort = value;
  }

  public final void setHost(final String newHost)
  {
    host = newHost;
  }

  public final int getSocksPort()
  {
    return socksPort;
  }

  public final void setTargetPort(final int value)
  {
    targetPort = value;
  }

  public final void setTargetHost(final String value)
  {
    targetHost = value;
  }

  public final String getTargetHost()
  {
    return targetHost;
  }

  public final void setUsername(final String value)
  {
    username = value;
  }

  public final int getTargetPort()
  {
    return targetPort;
  }

  public final void setSocksPassword(final String value)
  {
    socksPassword = value;
  }

  public final String getUsername()
  {
    return username;
  }

  public final String getSocksPassword()
  {
    return socksPassword;
  }
}
