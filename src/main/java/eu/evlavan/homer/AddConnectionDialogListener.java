/*
 * Starts the add-connection flow from a choice dialog. It opens either the server cloud list or
 * the manual connection editor, and the result comes back to the list activity under request code
 * 1001.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.content.Intent;

final class AddConnectionDialogListener implements android.content.DialogInterface.OnClickListener {

   AddConnectionDialogListener(ConnectionListActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      Intent intent;
      // Only choice 1 opens the cloud list; any other index, including 0, opens the editor.
      if(which == 1)
         intent = new Intent(activity, ServerCloudListActivity.class);
      else
         intent = new Intent(activity, ConnectionEditActivity.class);
      activity.startActivityForResult(intent, 1001);
   }

   final ConnectionListActivity activity;
}
