package eu.evlavan.homer;

/**
 * Passes the activity to access$1700 on every run. It holds no other state.
 */
final class ActivityResetRunnable implements Runnable {
    final CameraPreviewActivity activity;

    ActivityResetRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.stopAfterMotion();
    }
}
