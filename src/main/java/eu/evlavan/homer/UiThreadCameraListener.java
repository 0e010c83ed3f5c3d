/*
 * Forwards the camera connect callback to the activity's UI thread, where a
 * ControlsRelayoutRunnable built from this listener runs.
 */
package eu.evlavan.homer;

import com.miravel.camera.ConnectListener;

final class UiThreadCameraListener implements ConnectListener {
    final CameraPreviewActivity activity;

    UiThreadCameraListener(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnect() {
        activity.runOnUiThread(new ControlsRelayoutRunnable(this));
    }
}
