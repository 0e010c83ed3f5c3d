/*
 * Argument-free callbacks about the network and about whether the server can be reached.
 */
package eu.evlavan.homer.core;

/**
 * Four network and route notifications, and implementers must handle all of them.
 */
public interface NetworkListener {

	void onNetworkChanged();

	void onConnectionLost();

	void onServerReached();

	void onPollingRequested();
}
