/*
 * Opens the panels of an updated connection when the OK button of the confirmation dialog is
 * pressed, reaching the activity through the update callback and that callback's parent.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class UpdatedOkDialogListener implements android.content.DialogInterface.OnClickListener {

   UpdatedOkDialogListener(ConnectionUpdateCallback parent, Connection connection)
   {
      this.parent = parent;
      this.connection = connection;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      parent.parent.activity.openPanels(connection);
   }

   final ConnectionUpdateCallback parent;
   private final Connection connection;
}
