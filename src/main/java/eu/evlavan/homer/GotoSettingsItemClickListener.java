/*
 * Handles a click on the settings row at the end of the connection list by starting the user
 * settings screen from the adapter's activity, with no result expected back.
 */
package eu.evlavan.homer;

import android.content.Intent;
import android.view.View;

final class GotoSettingsItemClickListener implements android.view.View.OnClickListener {

   GotoSettingsItemClickListener(ConnectionListAdapter adapter)
   {
      this.adapter = adapter;
   }

   @Override
   public final void onClick(View view)
   {
      Intent intent = new Intent(adapter.activity, UserSettingsActivity.class);
      adapter.activity.startActivity(intent);
   }

   final ConnectionListAdapter adapter;
}
