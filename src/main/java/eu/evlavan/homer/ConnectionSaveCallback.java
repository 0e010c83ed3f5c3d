package eu.evlavan.homer;

import eu.evlavan.homer.core.EventSink;

final class ConnectionSaveCallback implements EventSink {
	final ConnectionEditActivity activity;
	private final Connection connection;

	ConnectionSaveCallback(ConnectionEditActivity activity0, Connection connection0) {
		this.activity = activity0;
		this.connection = connection0;
	}

	@Override
	public final void onRequestFailed(ServerRequest request) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}

		ConnectionEditActivity.showConnectionError(this.activity);
	}

	@Override
	public final void onEvent(int eventType, Object... args) {
	}

	@Override
	public final void onServerInfo(ApiResult res) {
		// The saving state ends before the result is checked, in both branches.
		this.activity.progressDialog.dismiss();
		ConnectionEditActivity.finishSave(this.activity);
		// An empty server name counts as no server found, and nothing is saved.
		if(res.getServerName().equals("")) {
			ConnectionEditActivity.showNoServerFound(this.activity);
			return;
		} else {
			// A blank label is filled with the server's name. A label the user entered is kept.
			if(this.connection.label.length() == 0) {
				this.connection.label = res.getServerName();
			}
			// The device UUID is what later lookups find this connection by.
			this.connection.model = res.getDeviceUuid();
			ConnectionEditActivity.saveConnection(this.activity, this.connection);
		}
	}
}
