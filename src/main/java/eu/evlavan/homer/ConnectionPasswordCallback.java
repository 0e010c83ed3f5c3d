/*
 * Receives the outcome of a password prompt for a connection being edited. Cancelling does
 * nothing, while an entered password is stored on the connection, the session password is reset,
 * and the connection goes back to the activity's saveNewConnection.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.core.PasswordListener;

final class ConnectionPasswordCallback implements PasswordListener {
	final ConnectionEditActivity activity;
	private final Connection connection;

	ConnectionPasswordCallback(ConnectionEditActivity activity, Connection connection) {
		this.activity = activity;
		this.connection = connection;
	}

	@Override
	public final void onPasswordCancelled() {
	}

	@Override
	public final void onPasswordEntered(String message) {
		this.connection.sessionPassword = "";
		this.connection.password = message;
		this.activity.saveNewConnection(this.connection);
	}
}
