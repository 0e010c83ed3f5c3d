package eu.evlavan.homer;

import android.view.View;

/**
 * Click on the "add" row, passed to the activity's addConnection.
 */
final class AddConnectionItemClickListener implements android.view.View.OnClickListener {

   AddConnectionItemClickListener(ConnectionListAdapter connectionadapter)
   {
      adapter = connectionadapter;
   }

   @Override
   public final void onClick(View view)
   {
      adapter.activity.addConnection();
   }

   final ConnectionListAdapter adapter;
}
