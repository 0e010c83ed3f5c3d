package eu.evlavan.homer;

/**
 * Lays the camera controls out again on the layout each connection re-inflates.
 * UiThreadCameraListener posts it when a connection starts.
 */
final class CameraStartRunnable implements Runnable {
    final UiThreadCameraListener listener;

    CameraStartRunnable(UiThreadCameraListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.activity.setupControls();
    }
}
