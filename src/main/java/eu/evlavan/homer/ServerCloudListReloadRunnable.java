package eu.evlavan.homer;

/**
 * Reloads the activity's server list through loadServers.
 */
final class ServerCloudListReloadRunnable implements Runnable {
    final ServerCloudListActivity activity;

    ServerCloudListReloadRunnable(ServerCloudListActivity param) {
        super();
        this.activity = param;
        return;
    }

    @Override
    public final void run() {
        ServerCloudListActivity.loadServers(this.activity);
        return;
    }
}
