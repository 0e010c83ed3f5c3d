/*
 * Logs in to the cloud service with the current connection's device UUID and proxy credentials. On
 * success it copies session data into the connection, stores the proxy, closes any wait dialog and
 * switches remote access to cloud mode. On failure it drops the proxy from memory and from the
 * store, then reopens the connection settings.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.connection.CloudClient;
import eu.evlavan.homer.types.ConnectionMode;

final class CloudLoginRunnable implements Runnable {
   final PanelsActivity activity;
   private final CloudClient session;

   CloudLoginRunnable(PanelsActivity activity, CloudClient session) {
      this.activity = activity;
      this.session = session;
   }

   @Override
   public final void run() {
      if(this.session.authenticate(this.activity.currentConnection.deviceUUID, this.activity.currentConnection.proxy.login, this.activity.currentConnection.proxy.password)) {
         this.session.updateConnection(this.activity.currentConnection);
         this.activity.connectionStore.updateProxy(this.activity.currentConnection);
         if(this.activity.waitDialog != null) {
            this.activity.waitDialog.dismiss();
            this.activity.waitDialog = null;
         }

         this.activity.currentConnection.remoteAccessMode = ConnectionMode.CLOUD;
      } else {
         this.activity.currentConnection.proxy = null;
         this.activity.connectionStore.deleteProxy(this.activity.currentConnection);
         this.activity.openConnectionSettings();
      }
   }
}
