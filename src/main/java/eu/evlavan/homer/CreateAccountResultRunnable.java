/*
 * Carries the integer result of createAccount back to the UI thread and passes it, with the
 * activity reached through the task's listener, to handleCreateResult.
 */
package eu.evlavan.homer;

final class CreateAccountResultRunnable implements Runnable {
    final CreateAccountRunnable task;
    private final int result;

    CreateAccountResultRunnable(CreateAccountRunnable task, int result) {
        super();
        this.task = task;
        this.result = result;
        return;
    }

    @Override
    public final void run() {
        ServerCloudCreateActivity.handleCreateResult(this.task.listener.activity, this.result);
        return;
    }
}
