/*
 * Adapts the camera library's ControlListener to CameraPreviewActivity, using the activity given
 * at construction for every later call.
 */
package eu.evlavan.homer;

import com.miravel.camera.ControlListener;

/**
 * Passes each control code unchanged to sendControl on the activity.
 */
final class CameraControlListener implements ControlListener {
    final CameraPreviewActivity activity;

    CameraControlListener(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onControl(int control) {
        this.activity.sendControl(control);
    }
}
