/*
 * Passes the tapped position straight to the panels view, which selects the entry at that index.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class SelectOptionListener implements DialogInterface.OnClickListener {
   final PanelsActivity activity;

   SelectOptionListener(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.panelsView.select(which);
   }
}
