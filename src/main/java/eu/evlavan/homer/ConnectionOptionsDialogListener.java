/*
 * Acts on the choice made in a connection's options dialog. Choice 0 opens its panels, 1 opens its
 * server configuration screen and 2 asks for confirmation before removing it; any other index does
 * nothing. The activity field is read by the remove listener through this object.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.content.Intent;

import com.miravel.wihome.R;

final class ConnectionOptionsDialogListener implements android.content.DialogInterface.OnClickListener {

   ConnectionOptionsDialogListener(ConnectionListActivity activity, Connection connection)
   {
      this.activity = activity;
      this.connection = connection;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
       switch(which)
       {
           case 0: // '\0'
               activity.openPanels(connection);
               break;

           case 1: // '\001'
               Intent intent = new Intent(activity, ServerConfigurationActivity.class);
               // The configuration screen finds the connection by its id value, passed
               // under the key "connectionId".
               intent.putExtra("connectionId", connection.id);
               activity.startActivity(intent);
               break;

           case 2: // '\002'
               android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
               builder.setTitle(R.string.questionRemoveConnection);
               builder.setPositiveButton(R.string.buttonYes, new RemoveConnectionDialogListener(this, connection));
               // The "No" button has a null listener, so it only closes the dialog and the
               // connection stays.
               builder.setNegativeButton(R.string.buttonNo, null);
               builder.show();
               break;
       }
   }

   /**
    * The field is package-visible so RemoveConnectionDialogListener can reach the activity through
    * its parent.
    */
   final ConnectionListActivity activity;
   private final Connection connection;
}
