/*
 * Reports SOCKS status codes through a new CameraErrorListener, so they reach the UI thread as
 * camera errors, and clears socksConnecting afterwards.
 */
package eu.evlavan.homer;

import com.miravel.socks.StatusListener;

/**
 * Forwards every status to the preview activity, then lets the next command connect again.
 */
final class CommandSocksListener implements StatusListener {
    final CameraPreviewActivity activity;

    CommandSocksListener(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStatus(int status) {
        new CameraErrorListener(this.activity).onError(status);
        this.activity.socksConnecting = false;
    }
}
