/*
 * Receives a single notification, with no arguments, that the project changed.
 */
package eu.evlavan.homer.core;

public interface UpdateListener {

	public void onProjectChanged();
}
