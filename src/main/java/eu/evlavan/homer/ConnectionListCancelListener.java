/*
 * When the dialog it is attached to is cancelled, stops the shared WifiDiscovery instance.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

import eu.evlavan.homer.discovery.WifiDiscovery;

final class ConnectionListCancelListener implements android.content.DialogInterface.OnCancelListener {

   ConnectionListCancelListener(ConnectionListActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      WifiDiscovery.INSTANCE.stop();
   }

   final ConnectionListActivity activity;
}
