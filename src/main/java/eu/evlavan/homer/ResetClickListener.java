/*
 * On a click, closes the activity's stored alertDialog rather than the clicked dialog. It then
 * releases the activity's resources and shows the searching screen, in that order.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
   final PanelsActivity activity;

   ResetClickListener(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.alertDialog.dismiss();
      this.activity.releaseResources();
      this.activity.showSearching();
   }
}
