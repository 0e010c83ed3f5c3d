/*
 * Keeps the activity's connection swipe view and status bar in step with a ConnectionStore. The
 * constructor wires the swipe view's selection and click callbacks back to this object, which
 * passes them on to an optional DeviceCallback. Each setter for name, connection type or status
 * code stores its value and then rebuilds the status text and the background colour of the
 * connectionStatus view. Those setters touch views directly, so they belong on the UI thread.
 * start and stop post tasks to the UI thread that hide or show the syncing icon.
 */
package eu.evlavan.homer.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.miravel.wihome.R;

import eu.evlavan.homer.Connection;
import eu.evlavan.homer.ConnectionStore;
import eu.evlavan.homer.core.DeviceCallback;
import eu.evlavan.homer.core.Startable;

public final class ConnectionsPresenter implements View.OnClickListener, Startable, uk.co.jasonfry.android.tools.ui.c {
    private final ConnectionStore connections;
    private final ConnectionsSwipeView swipeView;
    /**
     * Replaced by the current connection's label on every status rebuild while the store has a
     * current connection, so a name passed to setConnectionName shows only when there is none.
     */
    private String connectionName;
    private DeviceCallback listener;
    /**
     * Only 1, 2, 4 and 16 change the status background; any other value leaves the last colour in
     * place.
     */
    private int statusCode = 0;
    private String connectionTypeLabel = "";
    /**
     * Package-private so the sync icon tasks can look up views through it.
     */
    final Activity activity;

    public ConnectionsPresenter(Activity activity, ConnectionStore connections) {
        this.activity = activity;
        this.connections = connections;
        // The activity's layout must already contain connectionsSwipeView before this presenter is
        // built.
        this.swipeView = (ConnectionsSwipeView) this.activity.findViewById(R.id.connectionsSwipeView);
        this.swipeView.setSelectionListener(this);
        this.swipeView.setOnClickListener(this);
        this.refreshConnections();
    }

    private void updateStatus() {
        View statusView = this.activity.findViewById(R.id.connectionStatus);
        String status;
        if (this.connections.getCurrent() != null) {
            this.connectionName = this.connections.getCurrent().label;
        }

        if (this.connectionName != null) {
            status = this.connectionName + " " + this.connectionTypeLabel;
        } else {
            if (this.connections.getCurrent() != null) {
                status = this.connections.getCurrent().label + " (" + this.activity.getString(R.string.statusFailed) + ")";
            } else {
                // Reached only when there is neither a name nor a current connection; the text
                // then shows the failure string with a fixed 0.
                status = this.activity.getString(R.string.statusFailed) + " (" + 0 + ")";
            }
        }

        // Without a current connection the text built above is dropped, but the colour below is
        // still applied.
        if (this.connections.getCurrent() != null) {
            this.swipeView.showStatus(status, this.connections.getCurrent());
        }

        switch (this.statusCode) {
            case 1:
                statusView.setBackgroundColor(Color.rgb(226, 138, 0));
                break;
            case 2:
                statusView.setBackgroundColor(Color.rgb(255, 0, 0));
                break;
            case 4:
                statusView.setBackgroundColor(Color.rgb(68, 152, 78));
                break;
            case 16:
                statusView.setBackgroundColor(Color.rgb(255, 0, 0));
        }

    }

    @Override
    public final void start() {
        // runOnUiThread makes the change on the UI thread, whichever thread calls start.
        this.activity.runOnUiThread(new HideSyncIconTask(this));
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        this.updateStatus();
    }

    public final void setListener(DeviceCallback listener) {
        this.listener = listener;
    }

    public final void addConnection(Connection connection) {
        this.swipeView.addConnection(connection);
    }

    public final void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
        this.updateStatus();
    }

    @Override
    public final void stop() {
        this.activity.runOnUiThread(new ShowSyncIconTask(this));
    }

    public final void setConnectionType(int type) {
        if (type == 1) {
            this.connectionTypeLabel = " (LAN)";
        } else if (type == 2) {
            this.connectionTypeLabel = " (WAN)";
        } else if (type == 3) {
            this.connectionTypeLabel = " (Cloud)";
        } else {
            this.connectionTypeLabel = "";
        }

        this.updateStatus();
    }

    public final void refreshConnections() {
        this.swipeView.setConnections(this.connections.getConnections());
    }

    // Called with the index of the selected connection
    @Override
    public final void c(int index) {
        // Selections are ignored when no listener is set or when the index is past the end of the
        // store's current list.
        if (this.listener != null && this.connections.getConnections().size() > index) {
            Connection connection = (Connection)this.connections.getConnections().get(index);
            this.listener.onConnectionSelected(connection);
        }

    }

    @Override
    public final void onClick(View view) {
        // A click on the swipe view is reported as onStatusTapped.
        if (this.listener != null) {
            this.listener.onStatusTapped();
        }

    }
}
