/*
 * Creates a wait dialog with the server-config checking message and shows it. The user cannot
 * cancel it, and it is stored in waitDialog, where the cloud login and no-connection runnables
 * dismiss it.
 */
package eu.evlavan.homer;

import android.app.ProgressDialog;

import com.miravel.wihome.R;

final class ShowConfigProgressRunnable implements Runnable {
   final PanelsActivity activity;

   ShowConfigProgressRunnable(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.waitDialog = new ProgressDialog(this.activity);
      this.activity.waitDialog.setMessage(this.activity.getString(R.string.checkingServerConfig));
      this.activity.waitDialog.setCancelable(false);
      this.activity.waitDialog.show();
   }
}
