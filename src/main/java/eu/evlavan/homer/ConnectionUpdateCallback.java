package eu.evlavan.homer;

import android.widget.Toast;

import com.miravel.wihome.R;

import eu.evlavan.homer.core.EventSink;

/**
 * Receives the outcome of the connect started after password entry.
 */
final class ConnectionUpdateCallback implements EventSink {

   ConnectionUpdateCallback(DiscoveredConnectionPasswordCallback parent, Connection connection)
   {
      this.parent = parent;
      this.connection = connection;
   }

   @Override
   public final void onEvent(int eventType, Object... args)
   {
       // Known deviceUUID: replace the stored entry, refresh the list, and confirm in a dialog whose OK
       // opens the panels.
       if(parent.activity.store.hasDeviceUUID(connection.deviceUUID))
       {
           parent.activity.store.save(connection);
           parent.activity.refreshConnectionList();
           android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(parent.activity);
           builder.setMessage(parent.activity.getString(R.string.connectionUpdated, new Object[] {
                   connection.label
           }));
           builder.setPositiveButton(R.string.ok, new UpdatedOkDialogListener(this, connection));
           // Not cancelable, so the panels open only through OK.
           builder.setCancelable(false);
           builder.show();
       } else
       {
           // Unknown deviceUUID: add the connection and open its panels at once.
           parent.activity.store.insert(connection);
           parent.activity.refreshConnectionList();
           parent.activity.openPanels(connection);
       }
   }

   @Override
   public final void onSystemStatus(ApiResult result)
   {
       // Only a null result prompts for the password again. Non-null results are ignored here.
       if(result == null)
           parent.activity.askForPassword(connection);
   }

   @Override
   public final void onRequestFailed(ServerRequest request)
   {
       // Any onRequest call counts as a wrong password: a toast, then the prompt again.
       Toast.makeText(parent.activity, parent.activity.getString(R.string.badPassword), Toast.LENGTH_SHORT).show();
       parent.activity.askForPassword(connection);
   }


   final DiscoveredConnectionPasswordCallback parent;
   private final Connection connection;
}
