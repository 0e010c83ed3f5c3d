package eu.evlavan.homer;

/**
 * May run on any thread. The refresh itself is handed to the UI thread.
 */
final class CameraRetryRunnable implements Runnable {
	final CameraPreviewActivity activity;

	CameraRetryRunnable(CameraPreviewActivity activity0) {
		this.activity = activity0;
	}

	@Override
	public final void run() {
		this.activity.runOnUiThread(new CameraRestartRunnable(this));
	}
}
