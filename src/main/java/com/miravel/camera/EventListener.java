/*
 * Callback interface with a single onComplete notification that takes no arguments.
 */
package com.miravel.camera;

public abstract interface EventListener {
	public abstract void onComplete();
}
