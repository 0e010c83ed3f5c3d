package com.miravel.socks;

public final class ProxyConfig
{
  private String host;

  private int socksPort;

  private String username;

  private String path;

  private String password;

  private int port;

  private int backupPort;

  public ProxyConfig()
  {
    host = "";
    socksPort = 1080;
    username = "";
    path = "";
    password = "";
    port = 80;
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

  public final void setPort(final int value)
  {
    port = value;
  }

  public final void setPassword(final String value)
  {
    password = value;
  }

  public final String getPassword()
  {
    return password;
  }

  public final void setUsername(final String value)
  {
    username = value;
  }

  public final int getPort()
  {
    return port;
  }

  public final void setPath(final String value)
  {
    path = value;
  }

  public final String getUsername()
  {
    return username;
  }

  public final String getPath()
  {
    return path;
  }
}
