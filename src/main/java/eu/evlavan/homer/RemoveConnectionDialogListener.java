/*
 * Runs when removal is confirmed. It deletes the connection from the activity's store, installs a
 * new adapter over the store's current list and shows a short confirmation toast.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Toast;

import com.miravel.wihome.R;

import java.util.ArrayList;

final class RemoveConnectionDialogListener implements android.content.DialogInterface.OnClickListener {

   RemoveConnectionDialogListener(ConnectionOptionsDialogListener parent, Connection connection)
   {
      this.parent = parent;
      this.connection = connection;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      // Removes the connection first, then rebuilds the adapter from a fresh getConnections, so the list
      // drops the removed entry.
      parent.activity.store.delete(connection);
      ArrayList connections = parent.activity.store.getConnections();
      // Both the activity's adapter field and the ListView get the new adapter, so later code that
      // reads activity.adapter works on the same list that is shown.
      parent.activity.adapter = new ConnectionListAdapter(parent.activity, parent.activity, connections);
      ((ListView)parent.activity.findViewById(R.id.connectionList2)).setAdapter(parent.activity.adapter);
      Toast.makeText(parent.activity, R.string.connectionRemoved, Toast.LENGTH_SHORT).show();
   }

   final ConnectionOptionsDialogListener parent;
   private final Connection connection;
}
