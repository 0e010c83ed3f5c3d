package eu.evlavan.homer;

/**
 * Restarts the camera. UiThreadCameraListener posts it when the camera stops.
 */
final class CameraStartRunnable implements Runnable {
    final UiThreadCameraListener listener;

    CameraStartRunnable(UiThreadCameraListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.activity.startCamera();
    }
}
