package eu.evlavan.homer;

import com.miravel.camera.ControlListener;

/**
 * Passes each progress value unchanged to access$100 with the activity.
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
