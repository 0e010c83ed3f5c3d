package eu.evlavan.homer;

import android.view.View;

/**
 * Click on the "find" row, passed to the activity's startDiscovery.
 */
final class FindConnectionItemClickListener implements android.view.View.OnClickListener {

   FindConnectionItemClickListener(ConnectionListAdapter adapter)
   {
      this.adapter = adapter;
   }

   @Override
   public final void onClick(View view)
   {
      adapter.activity.startDiscovery();
   }

   final ConnectionListAdapter adapter;
}
