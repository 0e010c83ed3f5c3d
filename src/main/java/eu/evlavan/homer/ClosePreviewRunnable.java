/*
 * Tears down the preview. It stops and releases any MJPEG client, cancels pending idle and retry
 * callbacks, then returns to the panels. Setting mjpegClient to null lets later code, such as
 * CameraRestartRunnable, tell that no camera is open.
 */
package eu.evlavan.homer;

final class ClosePreviewRunnable implements Runnable {
    final CameraPreviewActivity activity;

    ClosePreviewRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Camera steps run only when a camera exists. Idle callbacks are removed before
        // returnToPanels, so none fires afterwards.
        if(this.activity.mjpegClient != null) {
            this.activity.mjpegClient.stop();
            this.activity.mjpegClient.release();
            this.activity.mjpegClient = null;
        }

        this.activity.idleHandler.removeCallbacks(this.activity.idleRunnable);
        this.activity.retryHandler.removeCallbacks(this.activity.retryRunnable);
        this.activity.returnToPanels();
    }
}
