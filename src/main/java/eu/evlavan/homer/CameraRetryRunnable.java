/*
 * Retry step that hands the preview activity to a new CameraRestartRunnable, which chooses between
 * restarting and opening the camera.
 */
package eu.evlavan.homer;

/**
 * May run on any thread. The refresh itself is handed to the UI thread.
 */
final class CameraRetryRunnable implements Runnable {
	final CameraPreviewActivity activity;

	CameraRetryRunnable(CameraPreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.runOnUiThread(new CameraRestartRunnable(this));
	}
}
