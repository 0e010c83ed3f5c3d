/*
 * On a click, tries to connect to the stored connection named by the string getWifiSsid returns.
 * With no name or a failed connect, it opens the connection list screen and closes this activity.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenConnectionListListener implements DialogInterface.OnClickListener {
   final PanelsActivity activity;

   OpenConnectionListListener(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      String name = this.activity.getWifiSsid(1);
      if(name == null || !this.activity.connectByName(name)) {
         Intent intent = new Intent(this.activity, ConnectionListActivity.class);
         this.activity.startActivity(intent);
         this.activity.finish();
      }

   }
}
