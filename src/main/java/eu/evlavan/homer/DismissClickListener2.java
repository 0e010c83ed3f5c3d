package eu.evlavan.homer;

import android.content.DialogInterface;

/**
 * Closes this dialog before showing the connection list.
 */
final class DismissClickListener2 implements DialogInterface.OnClickListener {
   final PanelsActivity activity;

   DismissClickListener2(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      this.activity.showConnectionList();
   }
}
