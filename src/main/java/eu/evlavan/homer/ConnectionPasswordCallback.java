package eu.evlavan.homer;

import eu.evlavan.homer.core.MessageListener;

final class ConnectionPasswordCallback implements MessageListener {
	final ConnectionEditActivity activity;
	private final Connection connection;

	ConnectionPasswordCallback(ConnectionEditActivity activity, Connection connection) {
		this.activity = activity;
		this.connection = connection;
	}

	@Override
	public final void onReady() {
	}

	@Override
	public final void onMessage(String message) {
		this.connection.sessionPassword = "";
		this.connection.password = message;
		this.activity.saveNewConnection(this.connection);
	}
}
