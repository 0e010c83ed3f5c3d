package eu.evlavan.homer;

import android.content.DialogInterface;

/**
 * OK on the "connection updated" dialog. It opens that connection's panels, reaching the list
 * activity through the callback chain.
 */
final class UpdatedOkDialogListener implements android.content.DialogInterface.OnClickListener {

   UpdatedOkDialogListener(ConnectionUpdateCallback connectioncallback1, Connection connection1)
   {
      parent = connectioncallback1;
      connection = connection1;
   }

   @Override
   public final void onClick(DialogInterface DialogInterface, int i)
   {
      parent.parent.activity.openPanels(connection);
   }

   final ConnectionUpdateCallback parent;
   private final Connection connection;
}
