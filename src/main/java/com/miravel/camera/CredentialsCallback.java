/*
 * Receives the login and password typed into CredentialsDialog when its positive button is
 * pressed.
 */
package com.miravel.camera;

public interface CredentialsCallback {
   public void onCredentials(String username,String password);
}
