/*
 * Posted to the UI thread by TestConnectionRunnable after authentication succeeds, to switch the
 * activity into cloud mode.
 */
package eu.evlavan.homer;

final class OnCheckSuccessTask implements Runnable {
    final TestConnectionRunnable task;

    OnCheckSuccessTask(TestConnectionRunnable task) {
        this.task = task;
    }

    public final void run() {
        task.activity.enableCloudMode();
    }
}
