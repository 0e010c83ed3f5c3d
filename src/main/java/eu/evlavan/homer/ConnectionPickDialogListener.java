package eu.evlavan.homer;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Handles a pick from the found-connections list. The index i must match the order of the list
 * that was shown.
 */
final class ConnectionPickDialogListener implements android.content.DialogInterface.OnClickListener {

   ConnectionPickDialogListener(ConnectionListActivity connectionchooserActivity, ArrayList arraylist)
   {
      activity = connectionchooserActivity;
      connections = arraylist;
   }

   @Override
   public final void onClick(DialogInterface dialoginterface, int i)
   {
      // Dismisses the list before asking for the password, so the two dialogs do not stack.
      dialoginterface.dismiss();
      activity.askForPassword((Connection)connections.get(i));
   }

   final ConnectionListActivity activity;
   private final ArrayList connections;
}
