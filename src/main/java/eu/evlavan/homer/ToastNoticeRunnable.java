/*
 * Takes a message at construction and shows it in a short toast whenever run. It behaves the same
 * as ToastMessageRunnable.
 */
package eu.evlavan.homer;

import android.widget.Toast;

final class ToastNoticeRunnable implements Runnable {
    final CameraPreviewActivity activity;
    private final String message;

    ToastNoticeRunnable(CameraPreviewActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        // The application context is used, not the activity.
        Toast.makeText(this.activity.getApplicationContext(), this.message, Toast.LENGTH_SHORT).show();
    }
}
