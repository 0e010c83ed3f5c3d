/*
 * Maps a tap in the device choice dialog to a stored connection. It then closes the options menu
 * and hands that connection to the activity.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

import java.util.ArrayList;

final class DeviceChoiceListener implements DialogInterface.OnClickListener {
   final PanelsActivity activity;
   private final ArrayList connections;

   DeviceChoiceListener(PanelsActivity activity, ArrayList connections) {
      this.activity = activity;
      this.connections = connections;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // With a connection that has proxy support the list starts with two extra entries before the devices.
      if(!this.activity.isBlackBerry && this.activity.currentConnection.proxySupport) {
         // Position 0 opens the connection settings and position 1 does nothing here. Device
         // positions are shifted by two, so a which of 2 picks the first device.
         if(which == 0) {
            this.activity.openConnectionSettings();
         } else if(which >= 2) {
            Connection device = (Connection)this.connections.get(which - 2);
            this.activity.closeOptionsMenu();
            this.activity.onConnectionSelected(device);
         }
      } else {
         // Positions map straight onto the list here, so a which of 0 is the first connection.
         Connection device = (Connection)this.connections.get(which);
         this.activity.closeOptionsMenu();
         this.activity.onConnectionSelected(device);
      }

   }
}
