/*
 * Wraps CameraPreviewActivity.requestStatus as a Runnable, so the status request can be posted or
 * scheduled like any task.
 */
package eu.evlavan.homer;

/**
 * Calls requestStatus on the activity on every run. It holds no other state.
 */
final class StatusRequestRunnable implements Runnable {
    final CameraPreviewActivity activity;

    StatusRequestRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.requestStatus();
    }
}
