/*
 * On a click, closes the dialog, resets the network controller, and connects to the connection at
 * the tapped position, passing true to connectTo.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

import java.util.ArrayList;

final class PickItemListener implements DialogInterface.OnClickListener {
   final PanelsActivity activity;
   private final ArrayList choices;

   PickItemListener(PanelsActivity activity, ArrayList choices) {
      this.activity = activity;
      this.choices = choices;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      this.activity.networkController.reset();
      this.activity.connectTo((Connection)this.choices.get(which), true);
   }
}
