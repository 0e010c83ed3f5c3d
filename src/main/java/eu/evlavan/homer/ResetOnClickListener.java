/*
 * On a click, resets the activity's connections and then starts a new connection, with the reset
 * running first.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class ResetOnClickListener implements DialogInterface.OnClickListener {
   final PanelsActivity activity;

   ResetOnClickListener(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.resetConnections();
      this.activity.startConnection();
   }
}
