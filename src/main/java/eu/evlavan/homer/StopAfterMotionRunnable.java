/*
 * Wraps CameraPreviewActivity.stopAfterMotion as a Runnable, so it can be queued or delayed
 * wherever a task is expected.
 */
package eu.evlavan.homer;

/**
 * Calls stopAfterMotion on the activity on every run. It holds no other state.
 */
final class StopAfterMotionRunnable implements Runnable {
    final CameraPreviewActivity activity;

    StopAfterMotionRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.stopAfterMotion();
    }
}
