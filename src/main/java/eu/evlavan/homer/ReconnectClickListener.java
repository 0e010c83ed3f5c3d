package eu.evlavan.homer;

import android.content.DialogInterface;

/**
 * Dialog button that shows the download progress.
 */
final class ReconnectClickListener implements DialogInterface.OnClickListener {
   final PanelsActivity activity;

   ReconnectClickListener(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showDownloadProgress();
   }
}
