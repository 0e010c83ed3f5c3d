package eu.evlavan.homer;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Handles the choice made in the add-connection dialog.
 */
final class AddConnectionDialogListener implements android.content.DialogInterface.OnClickListener {

   AddConnectionDialogListener(ConnectionListActivity connectionchooserActivity)
   {
      activity = connectionchooserActivity;
   }

   @Override
   public final void onClick(DialogInterface dialoginterface, int i)
   {
      Intent intent;
      // Index 1 opens the cloud server list. Any other index opens an empty connection editor.
      // Both use request code 1001.
      if(i == 1)
         intent = new Intent(activity, ServerCloudListActivity.class);
      else
         intent = new Intent(activity, ConnectionEditActivity.class);
      activity.startActivityForResult(intent, 1001);
   }

   final ConnectionListActivity activity;
}
