package eu.evlavan.homer;

import eu.evlavan.homer.core.MessageListener;

final class DiscoveredConnectionPasswordCallback implements MessageListener {

   DiscoveredConnectionPasswordCallback(ConnectionListActivity activity, Connection connection)
   {
      this.activity = activity;
      this.connection = connection;
   }

   @Override
   public final void onReady()
   {
   }

   @Override
   public final void onMessage(String message)
   {
      // The received string becomes the password and sessionPassword is cleared. The connection is
      // made current before connecting.
      connection.sessionPassword = "";
      connection.password = message;
      activity.store.setCurrent(connection);
      activity.apiClient.connect(new ConnectionUpdateCallback(this, connection));
   }

   final ConnectionListActivity activity;
   private final Connection connection;
}
