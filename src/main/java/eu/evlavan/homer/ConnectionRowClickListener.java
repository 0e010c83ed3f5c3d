/*
 * Opens the options menu for a single connection row. Each listener holds the connection it was
 * built for in ConnectionListAdapter, so a click needs no position lookup.
 */
package eu.evlavan.homer;

import android.view.View;

final class ConnectionRowClickListener implements android.view.View.OnClickListener {

   ConnectionRowClickListener(ConnectionListAdapter adapter, Connection connection)
   {
      this.adapter = adapter;
      this.connection = connection;
   }

   @Override
   public final void onClick(View view)
   {
      adapter.activity.showConnectionMenu(connection);
   }

   final ConnectionListAdapter adapter;
   private final Connection connection;
}
