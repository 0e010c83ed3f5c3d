/*
 * Receives the outcome of a connect started through ConnectListener's activity. Any event makes
 * the connection current and sets connecting. It then either updates the stored entry with the
 * same deviceUUID or inserts a new one, refreshes the list and shows it. A failed request shows a
 * bad-password toast, resets the network controller and calls connectTo again with the same
 * connection and flag. onSystemStatus ignores its result.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;
import android.widget.Toast;

import com.miravel.wihome.R;

import eu.evlavan.homer.core.EventSink;

/**
 * Handles the connect started by ConnectListener. A connection whose deviceUUID is already known is
 * updated, and any other is added and shown.
 */
final class ConnectResultHandler implements EventSink {
    final ConnectListener parent;
    private final Connection connection;
    private final boolean saveCredentials;

    ConnectResultHandler(ConnectListener connectListener, Connection conn, boolean saveCredentials) {
        this.parent = connectListener;
        this.connection = conn;
        this.saveCredentials = saveCredentials;
    }

    @Override
    public final void onEvent(int code, Object... args) {
        // code and args are not read, so any event counts as a successful connect.
        parent.activity.currentConnection = connection;
        parent.activity.connecting = true;

        // Matching is by deviceUUID, not by object, so a new Connection with a known deviceUUID replaces the
        // stored entry.
        if (parent.activity.connectionStore.hasDeviceUUID(connection.deviceUUID)) {
            // known connection: update it
            parent.activity.connectionStore.update(connection);

            // The panels are shown only once this dialog's OK is pressed.
            if (saveCredentials) {
                AlertDialog.Builder builder = new AlertDialog.Builder(parent.activity);
                builder.setMessage(parent.activity.getString(R.string.connectionUpdated, connection.label));
                builder.setPositiveButton(R.string.ok, new OkClickListener(this));
                // Not cancelable, so OK is the only way out and the connection is always shown
                // afterwards.
                builder.setCancelable(false);
                builder.show();
            }
            // Asked again after a refused password: the panels are shown at once.
            if (!saveCredentials) {
                parent.activity.showConnection();
            }
        } else {
            // The list is refreshed before showConnection so it already contains the new entry.
            parent.activity.connectionStore.insert(connection);
            parent.activity.connectionsPresenter.refreshConnections();
            parent.activity.showConnection();
        }
    }

    @Override
    public final void onSystemStatus(ApiResult result) {
    }

    @Override
    public final void onRequestFailed(ServerRequest request) {
        // Every failed request is reported as a bad password, whatever its cause.
        Toast.makeText(parent.activity, R.string.badPassword, Toast.LENGTH_SHORT).show();
        parent.activity.networkController.reset();
        // Cancel first so the retry with the same connection and flag does not run alongside the
        // failed request.
        parent.activity.connectTo(connection, saveCredentials);
    }
}
