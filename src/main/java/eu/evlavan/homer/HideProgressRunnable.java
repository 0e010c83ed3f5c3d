/*
 * Closes the progress dialog if one is showing, then reports a download error, which appears even
 * when there was no dialog.
 */
package eu.evlavan.homer;

final class HideProgressRunnable implements Runnable {
   final PanelsActivity activity;

   HideProgressRunnable(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if(this.activity.progressDialog != null) {
         this.activity.progressDialog.dismiss();
         this.activity.hideProgress();
      }

      this.activity.showDownloadError();
   }
}
