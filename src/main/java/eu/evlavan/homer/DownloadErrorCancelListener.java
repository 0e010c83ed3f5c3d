/*
 * Dialog button handler for PanelsActivity that dismisses the dialog and switches to the
 * connection list, with no retry.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

/**
 * Closes this dialog before showing the connection list.
 */
final class DownloadErrorCancelListener implements DialogInterface.OnClickListener {
   final PanelsActivity activity;

   DownloadErrorCancelListener(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      this.activity.showConnectionList();
   }
}
