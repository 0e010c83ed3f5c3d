/*
 * Closes the wait dialog, if any, and clears the field so other checks see none open. It then
 * shows a short toast about the absent LAN connection.
 */
package eu.evlavan.homer;

import android.widget.Toast;

import com.miravel.wihome.R;

final class NoConnectionRunnable implements Runnable {
   final PanelsActivity activity;

   NoConnectionRunnable(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if(this.activity.waitDialog != null) {
         this.activity.waitDialog.dismiss();
         this.activity.waitDialog = null;
      }

      Toast.makeText(this.activity, R.string.configurationNoLanConnectionError, Toast.LENGTH_SHORT).show();
   }
}
