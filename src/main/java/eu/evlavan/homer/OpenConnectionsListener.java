/*
 * Dialog button handler that replaces this activity with the connection list screen.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenConnectionsListener implements DialogInterface.OnClickListener {
    final PanelsActivity activity;

    OpenConnectionsListener(PanelsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int whichButton) {
        Intent intent = new Intent(this.activity, ConnectionListActivity.class);
        this.activity.startActivity(intent);
        // Finishing after startActivity removes this activity from the back stack, so Back does
        // not return to it.
        this.activity.finish();
    }
}
