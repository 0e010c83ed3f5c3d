package eu.evlavan.homer.core;

/**
 * Four lifecycle notifications, and implementers must handle all of them.
 */
public interface LifecycleListener {

	void onNetworkChanged();

	void onConnectionLost();

	void onServerReached();

	void onPollingRequested();
}
