/*
 * Handles the server's reply while a new connection is checked before saving. A failed request
 * closes any progress dialog and reports a connection error. A status reply fills in the label and
 * device UUID from the server and then passes the connection to saveNewConnection.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.core.EventSink;

final class ConnectionSaveCallback implements EventSink {
	final ConnectionEditActivity activity;
	private final Connection connection;

	ConnectionSaveCallback(ConnectionEditActivity activity, Connection connection) {
		this.activity = activity;
		this.connection = connection;
	}

	@Override
	public final void onRequestFailed(ServerRequest request) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}

		this.activity.showServerNotConfigured();
	}

	@Override
	public final void onEvent(int eventType, Object... args) {
	}

	@Override
	public final void onSystemStatus(ApiResult res) {
		this.activity.progressDialog.dismiss();
		// An empty server name counts as no server found, and nothing is saved.
		if(res.getServerName().equals("")) {
			this.activity.showNoServerFound();
			return;
		} else {
			// A label the user already typed is kept; only an empty label takes the server's name.
			if(this.connection.label.length() == 0) {
				this.connection.label = res.getServerName();
			}
			this.connection.deviceUUID = res.getDeviceUuid();
			this.activity.saveNewConnection(this.connection);
		}
	}
}
