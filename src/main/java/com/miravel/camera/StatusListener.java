/*
 * Listener that receives a single integer status code per notification.
 */
package com.miravel.camera;

public abstract interface StatusListener {
	
	public abstract void onStatus(int code);
}
