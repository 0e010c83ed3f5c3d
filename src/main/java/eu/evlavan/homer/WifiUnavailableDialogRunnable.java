/*
 * Shows an alert saying WiFi is not available, with an OK button that only closes it; as a
 * Runnable, it can be handed to code that runs it later.
 */
package eu.evlavan.homer;

import com.miravel.wihome.R;

final class WifiUnavailableDialogRunnable implements Runnable {

   WifiUnavailableDialogRunnable(ConnectionListActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
      builder.setMessage(R.string.wifiNotAvailable);
      builder.setPositiveButton(R.string.ok, null);
      builder.show();
   }

   final ConnectionListActivity activity;
}
