/*
 * Two callbacks that report a change of a connection's state, each carrying one int.
 */
package eu.evlavan.homer.core;

/**
 * Both callbacks pass the new int: the status code, or the address type (1 LAN, 2 WAN, 3 cloud).
 */
public interface ConnectionStateListener {

    public void onStatusChanged(int status);

    public void onAddressTypeChanged(int addressType);
}
