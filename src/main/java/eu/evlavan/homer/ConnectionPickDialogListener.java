package eu.evlavan.homer;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Handles a pick from the found-connections list. The chosen index must match the order of the list
 * that was shown.
 */
final class ConnectionPickDialogListener implements android.content.DialogInterface.OnClickListener {

   ConnectionPickDialogListener(ConnectionListActivity activity, ArrayList connections)
   {
      this.activity = activity;
      this.connections = connections;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      // Dismisses the list before asking for the password, so the two dialogs do not stack.
      dialog.dismiss();
      activity.askForPassword((Connection)connections.get(which));
   }

   final ConnectionListActivity activity;
   private final ArrayList connections;
}
