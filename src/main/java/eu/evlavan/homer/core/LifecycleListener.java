package eu.evlavan.homer.core;

/**
 * Four lifecycle notifications, and implementers must handle all of them.
 */
public interface LifecycleListener {

	void onCreated();

	void onResumed();

	void onPaused();

	void onDestroyed();
}
