/*
 * Posted to the UI thread by TestConnectionRunnable when authentication fails, to call
 * showLanError on the activity.
 */
package eu.evlavan.homer;

final class OnCheckFailureTask implements Runnable {
    final TestConnectionRunnable task;

    OnCheckFailureTask(TestConnectionRunnable task) {
        this.task = task;
    }

    public final void run() {
        task.activity.showLanError();
    }
}
