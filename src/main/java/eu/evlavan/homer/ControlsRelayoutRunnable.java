/*
 * Calls setupControls on the preview activity, reached through the UiThreadCameraListener given at
 * construction.
 */
package eu.evlavan.homer;

/**
 * Lays the camera controls out again on the layout each connection re-inflates.
 * UiThreadCameraListener posts it when a connection starts.
 */
final class ControlsRelayoutRunnable implements Runnable {
    final UiThreadCameraListener listener;

    ControlsRelayoutRunnable(UiThreadCameraListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.activity.setupControls();
    }
}
