package eu.evlavan.homer;

/**
 * Hides controls unconditionally, unlike IdleHideRunnable, which waits until no popup is open.
 */
final class ActivityHideRunnable implements Runnable {
    final CameraPreviewActivity activity;

    ActivityHideRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showMenu();
    }
}
