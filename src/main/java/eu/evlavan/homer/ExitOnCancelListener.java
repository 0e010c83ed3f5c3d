/*
 * When its dialog is cancelled, stops WiFi discovery. If no connections are stored, it closes the
 * activity after a return to the list or shows the connection list otherwise.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

import eu.evlavan.homer.discovery.WifiDiscovery;

final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
   final PanelsActivity activity;

   ExitOnCancelListener(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      WifiDiscovery.INSTANCE.stop();
      if(this.activity.connectionStore.getConnections().size() == 0) {
         if(this.activity.returnedToList) {
            this.activity.finish();
         } else {
            this.activity.showConnectionList();
         }
      }

   }
}
