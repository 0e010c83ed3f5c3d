package eu.evlavan.homer;

import com.miravel.camera.ProgressListener;

/**
 * Passes each progress value unchanged to access$100 with the activity.
 */
final class CameraStateListener implements ProgressListener {
    final CameraPreviewActivity activity;

    CameraStateListener(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(int progress) {
        this.activity.sendControl(progress);
    }
}
