package eu.evlavan.homer;

final class IdleHideRunnable implements Runnable {
    final CameraPreviewActivity activity;

    IdleHideRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Controls stay shown while a popup is open. 8 is View.GONE.
        if(this.activity.credentialsDialog == null) {
            this.activity.setControlsVisibility(8);
        }

    }
}
