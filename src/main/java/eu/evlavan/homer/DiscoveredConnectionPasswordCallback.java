package eu.evlavan.homer;

import eu.evlavan.homer.core.MessageListener;

final class DiscoveredConnectionPasswordCallback implements MessageListener {

   DiscoveredConnectionPasswordCallback(ConnectionListActivity connectionchooserActivity, Connection connection1)
   {
      activity = connectionchooserActivity;
      connection = connection1;
   }

   @Override
   public final void onReady()
   {
   }

   @Override
   public final void onMessage(String s)
   {
      // The received string becomes the gateway value and hostname is cleared. The connection is
      // made current before connecting.
      connection.sessionPassword = "";
      connection.password = s;
      activity.store.setCurrent(connection);
      activity.apiClient.connect(new ConnectionUpdateCallback(this, connection));
   }

   final ConnectionListActivity activity;
   private final Connection connection;
}
