package eu.evlavan.homer;

final class PendingUrlRunnable implements Runnable {
    final CameraPreviewActivity activity;

    PendingUrlRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // When pendingUrl is empty, nothing is loaded and pendingRunnable is removed from
        // pendingHandler.
        if(!this.activity.pendingUrl.equals("")) {
            CameraPreviewActivity.access$500(this.activity, this.activity.pendingUrl);
        } else {
            this.activity.pendingHandler.removeCallbacks(this.activity.pendingRunnable);
        }

    }
}
