/*
 * Declares no methods; SocksSocket only tests whether one is held.
 */
package com.miravel.socks;

public interface SocketListener
{
}
