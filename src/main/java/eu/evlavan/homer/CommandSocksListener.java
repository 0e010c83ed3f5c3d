package eu.evlavan.homer;

import com.miravel.socks.StatusListener;

/**
 * Forwards every status to the preview activity, then refreshes the preview.
 */
final class CommandSocksListener implements StatusListener {
    final CameraPreviewActivity activity;

    CommandSocksListener(CameraPreviewActivity activity) {
        super();
        this.activity = activity;
        return;
    }

    @Override
    public final void onStatus(int status) {
        new CameraErrorListener(this.activity).onError(status);
        this.activity.socksConnecting = false;
        return;
    }
}
