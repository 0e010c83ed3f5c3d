package eu.evlavan.homer;

import com.miravel.camera.StopListener;

final class UiThreadCameraListener implements StopListener {
    final CameraPreviewActivity activity;

    UiThreadCameraListener(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStop() {
        // Posting through runOnUiThread keeps startCamera on the UI thread.
        activity.runOnUiThread(new CameraStartRunnable(this));
    }
}
