package eu.evlavan.homer.core;

/**
 * Four lifecycle notifications, and implementers must handle all of them.
 */
public interface LifecycleListener {

	void onWifiChanged();

	void onConnectionLost();

	void onProgressEnd();

	void onPollingRequested();
}
