/*
 * Declares a matching start and stop pair for components with a lifecycle.
 */
package eu.evlavan.homer.core;

public interface Startable {

	void start();

	void stop();
}
