package eu.evlavan.homer;

import eu.evlavan.homer.core.PasswordListener;

final class ConnectListener implements PasswordListener {
    final PanelsActivity activity;
    private final Connection connection;
    private final boolean saveCredentials;

    ConnectListener(PanelsActivity activity, Connection conn, boolean saveCredentials) {
        this.activity = activity;
        this.connection = conn;
        this.saveCredentials = saveCredentials;
    }

    @Override
    public final void onPasswordCancelled() {
        this.activity.showConnectionList();
    }

    @Override
    public final void onPasswordEntered(String password) {
        connection.sessionPassword = "";
        connection.password = password;
        // The received text becomes the password and the session password is cleared before this connection
        // is selected and a new connect begins.
        activity.connectionStore.setCurrent(connection);
        this.activity.connecting = false;
        // Reset before connect so the new attempt starts from a cleared controller.
        activity.networkController.reset();
        activity.networkController.connect(new ConnectResultHandler(this, connection, saveCredentials));
    }
}
