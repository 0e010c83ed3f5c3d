/*
 * CloudClient reports the outcome of register and attach here; onRegistrationFailed carries a
 * cloud code, 1006, 1007, an HTTP status or -1.
 */
package eu.evlavan.homer.core;

import eu.evlavan.homer.Connection;

public abstract interface RegistrationListener
{
  public abstract void onRegistered(Connection connection);
  
  public abstract void onRegistrationFailed(Connection connection, int code);
  
  /**
   * The result code of creating a cloud account, separate from the registration outcome.
   */
  public abstract void onAccountCreated(int code);
}
