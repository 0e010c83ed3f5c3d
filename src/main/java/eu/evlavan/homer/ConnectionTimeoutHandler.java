/*
 * A delayed check for the current connection: scheduleCheck stores a connection and posts message
 * 0, and handleMessage later compares it with the activity's current connection.
 */
package eu.evlavan.homer;

import android.os.Handler;
import android.os.Message;

// Shows the connection after 5 s if it is still the current one.
final class ConnectionTimeoutHandler extends Handler {
    final PanelsActivity activity;
    public Connection pendingConnection;

    private ConnectionTimeoutHandler(PanelsActivity activity) {
        this.activity = activity;
    }

    ConnectionTimeoutHandler(PanelsActivity activity, byte unused) {
        this(activity);
    }

    public final void scheduleCheck(Connection connection) {
        // Cancelling any pending message first means repeated calls keep only the latest
        // connection and restart the full delay.
        this.removeMessages(0);
        pendingConnection = connection;
        this.sendMessageDelayed(this.obtainMessage(0), 5000L);
    }

    @Override
    public final void handleMessage(Message message) {
        // Compared by reference, so an equal but different connection object does not pass.
        if (this.activity.currentConnection == pendingConnection) {
            this.activity.showConnection();
        }
    }
}
