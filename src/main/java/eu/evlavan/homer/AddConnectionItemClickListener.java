/*
 * Forwards a click on the add-connection row to the activity's addConnection, reached through the
 * adapter that built the row.
 */
package eu.evlavan.homer;

import android.view.View;

final class AddConnectionItemClickListener implements android.view.View.OnClickListener {

   AddConnectionItemClickListener(ConnectionListAdapter adapter)
   {
      this.adapter = adapter;
   }

   @Override
   public final void onClick(View view)
   {
      adapter.activity.addConnection();
   }

   final ConnectionListAdapter adapter;
}
