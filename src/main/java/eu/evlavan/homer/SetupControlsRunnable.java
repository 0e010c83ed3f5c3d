/*
 * Wraps CameraPreviewActivity.setupControls as a Runnable, so it can be handed to code that takes
 * one. The activity is fixed at construction.
 */
package eu.evlavan.homer;

/**
 * Calls setupControls on the activity on every run. It holds no other state.
 */
final class SetupControlsRunnable implements Runnable {
    final CameraPreviewActivity activity;

    SetupControlsRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.setupControls();
    }
}
