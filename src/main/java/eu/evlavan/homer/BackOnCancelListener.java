/*
 * Sends the activity back to its connection list whenever the dialog it listens to is cancelled.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class BackOnCancelListener implements DialogInterface.OnCancelListener {
   final PanelsActivity activity;

   BackOnCancelListener(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.activity.showConnectionList();
   }
}
