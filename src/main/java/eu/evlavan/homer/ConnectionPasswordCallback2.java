package eu.evlavan.homer;

import eu.evlavan.homer.core.PasswordListener;

final class ConnectionPasswordCallback2 implements PasswordListener {

   ConnectionPasswordCallback2(ConnectionListActivity connectionchooserActivity, Connection connection1)
   {
      activity = connectionchooserActivity;
      connection = connection1;
   }

   @Override
   public final void onPasswordCancelled()
   {
   }

   @Override
   public final void onPasswordEntered(String s)
   {
      // The received string becomes the gateway value and hostname is cleared. The connection is
      // made current before connecting.
      connection.sessionPassword = "";
      connection.password = s;
      activity.store.setCurrent(connection);
      activity.presenter.connect(new ConnectionUpdateCallback(this, connection));
   }

   final ConnectionListActivity activity;
   private final Connection connection;
}
