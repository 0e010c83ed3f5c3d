/*
 * Checked exception that SnapshotFetcher throws for any failed snapshot request other than a 401
 * rejection.
 */
package com.miravel.camera;

public final class OptionsNotSetException extends Exception{
	
	public OptionsNotSetException(){
		super("Options Handler not set.");
	}
}
