/*
 * Password prompt callback for a discovered connection. Cancelling leaves the connection unchanged
 * and does not make it current. After a password is entered, the connect result goes to a
 * ConnectionUpdateCallback built from this callback and the same connection.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.core.PasswordListener;

final class DiscoveredConnectionPasswordCallback implements PasswordListener {

   DiscoveredConnectionPasswordCallback(ConnectionListActivity activity, Connection connection)
   {
      this.activity = activity;
      this.connection = connection;
   }

   @Override
   public final void onPasswordCancelled()
   {
   }

   @Override
   public final void onPasswordEntered(String password)
   {
      // The received string becomes the password and sessionPassword is cleared. The connection is
      // made current before connecting.
      connection.sessionPassword = "";
      connection.password = password;
      activity.store.setCurrent(connection);
      activity.apiClient.connect(new ConnectionUpdateCallback(this, connection));
   }

   final ConnectionListActivity activity;
   private final Connection connection;
}
