/*
 * Adapts the camera library's CancelCallback so that cancelling closes the preview of the activity
 * given at construction.
 */
package eu.evlavan.homer;

import com.miravel.camera.CancelCallback;

/**
 * Forwards the camera cancel callback to closePreview on the activity.
 */
final class CredentialsCancelListener implements CancelCallback {
    final CameraPreviewActivity activity;

    CredentialsCancelListener(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel() {
        this.activity.closePreview();
    }
}
