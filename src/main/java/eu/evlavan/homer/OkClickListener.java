/*
 * Dialog button handler that refreshes the connection list and shows the connection, reaching the
 * activity through the owner's parent.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
    final ConnectResultHandler owner;

    OkClickListener(ConnectResultHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int whichButton) {
        this.owner.parent.activity.connectionsPresenter.refreshConnections();
        this.owner.parent.activity.showConnection();
        // Set last, restoring the flag that ConnectListener cleared before connecting.
        this.owner.parent.activity.connecting = true;
    }
}
