/*
 * Wraps a call to the activity's static loadServers in a Runnable, so the reload can be posted to
 * run later.
 */
package eu.evlavan.homer;

/**
 * Reloads the activity's server list through loadServers.
 */
final class ServerCloudListReloadRunnable implements Runnable {
    final ServerCloudListActivity activity;

    ServerCloudListReloadRunnable(ServerCloudListActivity activity) {
        super();
        this.activity = activity;
        return;
    }

    @Override
    public final void run() {
        ServerCloudListActivity.loadServers(this.activity);
        return;
    }
}
