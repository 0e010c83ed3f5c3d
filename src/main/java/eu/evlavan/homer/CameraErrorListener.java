/*
 * Bridges camera error callbacks to the preview activity by posting a ShowErrorRunnable with the
 * error number, so display happens on the UI thread whatever thread reports it.
 */
package eu.evlavan.homer;

import com.miravel.camera.ErrorListener;

final class CameraErrorListener implements ErrorListener {

	CameraErrorListener(CameraPreviewActivity activity) {
		this.activity = activity;
	}

	@Override
    public final void onError(int errno) {
		// The error is handled on the UI thread, with the error number passed along.
		activity.runOnUiThread(new ShowErrorRunnable(this, errno));	    
    }

	final CameraPreviewActivity activity;
}
