package eu.evlavan.homer;

/**
 * Reloads the activity's server list through refreshServers.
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
        ServerCloudListActivity.refreshServers(this.activity);
        return;
    }
}
