/*
 * Hides the activity's controls by setting them GONE, but only while the activity's
 * credentialsDialog field is null.
 */
package eu.evlavan.homer;

import android.view.View;

final class IdleHideRunnable implements Runnable {
    final CameraPreviewActivity activity;

    IdleHideRunnable(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Controls stay shown while a popup is open.
        if(this.activity.credentialsDialog == null) {
            this.activity.setControlsVisibility(View.GONE);
        }

    }
}
