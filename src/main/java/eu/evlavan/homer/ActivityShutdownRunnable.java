package eu.evlavan.homer;

final class ActivityShutdownRunnable implements Runnable {
    final CameraPreviewActivity activity;

    ActivityShutdownRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Camera steps run only when a camera exists. Idle callbacks are removed before
        // closePreview, so none fires afterwards.
        if(this.activity.camera != null) {
            this.activity.camera.stop();
            CameraPreviewActivity.access$2000(this.activity);
        }

        this.activity.idleHandler.removeCallbacks(this.activity.idleRunnable);
        CameraPreviewActivity.access$2300(this.activity);
        this.activity.closePreview();
    }
}
