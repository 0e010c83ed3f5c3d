/*
 * Calls showMenu on the preview activity each time it runs, without checking any condition.
 */
package eu.evlavan.homer;

/**
 * Hides controls unconditionally, unlike IdleHideRunnable, which waits until no popup is open.
 */
final class MenuCollapseRunnable implements Runnable {
    final CameraPreviewActivity activity;

    MenuCollapseRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showMenu();
    }
}
