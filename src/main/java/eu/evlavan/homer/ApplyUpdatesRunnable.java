/*
 * Handles the result of a finished device search. It closes the progress dialog, writes matching
 * LAN addresses into the connection store, and then shows either the search-timeout screen or a
 * picker over every device found, matched or not.
 */
package eu.evlavan.homer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Copies LAN addresses from found devices onto stored connections matched by device UUID. Devices
 * without a match are only passed on.
 */
final class ApplyUpdatesRunnable implements Runnable {
   final PanelsActivity activity;
   private final ArrayList updates;

   ApplyUpdatesRunnable(PanelsActivity activity, ArrayList updates) {
      this.activity = activity;
      this.updates = updates;
   }

   @Override
   public final void run() {
      // hideProgress runs only while the dialog field is still set, so a dialog closed earlier is
      // not touched again.
      if(this.activity.progressDialog != null) {
         this.activity.progressDialog.dismiss();
         this.activity.hideProgress();
      }

      Iterator iterator = this.updates.iterator();

      while(iterator.hasNext()) {
         Connection update = (Connection)iterator.next();
         Connection stored = this.activity.connectionStore.findByDeviceUUID(update.deviceUUID);
         if(stored != null) {
            stored.lanAddress = update.lanAddress;
            this.activity.connectionStore.update(stored);
         }
      }

      // An empty result list shows the timeout message instead of an empty picker.
      if(this.updates.size() == 0) {
         this.activity.showSearchTimeout();
      } else {
         this.activity.showConnectionPicker(this.updates);
      }

   }
}
