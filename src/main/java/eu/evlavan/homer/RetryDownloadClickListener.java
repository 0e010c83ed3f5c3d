/*
 * Dialog button handler that calls showDownloadProgress on PanelsActivity. Unlike
 * DownloadErrorCancelListener, it does not dismiss the dialog itself.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

/**
 * Dialog button that shows the download progress.
 */
final class RetryDownloadClickListener implements DialogInterface.OnClickListener {
   final PanelsActivity activity;

   RetryDownloadClickListener(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showDownloadProgress();
   }
}
