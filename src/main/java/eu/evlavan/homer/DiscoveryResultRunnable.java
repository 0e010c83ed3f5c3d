/*
 * Must run on the UI thread because it dismisses a dialog and shows toasts or a chooser. Each
 * Connection in its list is matched against the store by deviceUUID. The whole list, matched or
 * not, goes to showDeviceChooser.
 */
package eu.evlavan.homer;

import android.widget.Toast;

import com.miravel.wihome.R;

import java.util.ArrayList;

/**
 * Applies discovery results: closes the progress dialog, updates matching stored connections,
 * refreshes, then reports.
 */
final class DiscoveryResultRunnable implements Runnable {

   DiscoveryResultRunnable(ConnectionListActivity activity, ArrayList connections)
   {
      this.activity = activity;
      this.connections = connections;
   }

   @Override
   public final void run()
   {
       activity.progressDialog.dismiss();
       ArrayList found = connections;
       // The size is read once before the loop. This is the same list later passed to
       // showDeviceChooser.
       int count = found.size();
       int index = 0;
       // Works as a plain index loop: an empty list breaks on the first check without any store
       // lookups.
       do {
           if(index >= count)
               break;
           Connection connection = (Connection) found.get(index);
           Connection existingConnection = activity.store.findByDeviceUUID(connection.deviceUUID);
           // Only connections already stored with the same deviceUUID get the new LAN address. Unmatched
           // results are not added here.
           if(existingConnection != null)
           {
               // Only lanAddress is copied, so a stored entry keeps its own password and other
               // fields and gets just the new LAN address.
               existingConnection.lanAddress = connection.lanAddress;
               activity.store.update(existingConnection);
           }
           index++;
       } while(true);

       // Refreshing after the updates lets the list show the new addresses before the chooser
       // opens.
       activity.refreshConnectionList();
       // An empty result shows a failure toast instead of the pick list.
       if(connections.size() == 0)
           Toast.makeText(activity, R.string.toastUPnPFailed, Toast.LENGTH_SHORT).show();
       else
           activity.showDeviceChooser(connections);
   }

   final ConnectionListActivity activity;
   private final ArrayList connections;
}
