/*
 * Checked exception that SnapshotFetcher throws when the camera answers with HTTP 401.
 */
package com.miravel.camera;

public final class InvalidAuthException extends Exception{
	
	public InvalidAuthException(){
		super("Invalid Auth");
	}
}
