/*
 * Checks the connection's cloud login and records the result. run authenticates through the
 * CloudClient with the device UUID and the proxy credentials. On success it updates the connection
 * and stores the proxy; on failure it drops the proxy and deletes it from the store. In both cases
 * it closes the progress dialog opened by ShowTestingRunnable and posts a result task to the UI
 * thread.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.connection.CloudClient;

final class TestConnectionRunnable implements Runnable {
    final ServerConfigurationActivity activity;

    private final CloudClient checker;

    TestConnectionRunnable(ServerConfigurationActivity activity, CloudClient manager) {
        this.activity = activity;
        checker = manager;
    }

    public final void run() {
        // connection.proxy and activity.progress must both be set before run, since both are used
        // without null checks.
        if (checker.authenticate(activity.connection.deviceUUID, activity.connection.proxy.login, activity.connection.proxy.password)) {
            checker.updateConnection(activity.connection);
            activity.store.updateProxy(activity.connection);
            activity.progress.dismiss();
            activity.progress = null;
            // The result task goes through runOnUiThread because it changes the screen, and this
            // run may be executing off the UI thread.
            activity.runOnUiThread(new OnCheckSuccessTask(this));
            return;
        } else {
            activity.progress.dismiss();
            activity.progress = null;
            // The profile is dropped before deleteProxy, so the stored unverified connection
            // carries no profile.
            activity.connection.proxy = null;
            activity.store.deleteProxy(activity.connection);
            activity.runOnUiThread(new OnCheckFailureTask(this));
            return;
        }
    }
}
