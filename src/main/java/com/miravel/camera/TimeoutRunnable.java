package com.miravel.camera;

/**
 * Posted 9 s after each drawn frame; reports error 1 if awaitingFrames is still set at that point.
 */
final class TimeoutRunnable implements Runnable {
	final MjpegClient client;

	TimeoutRunnable(MjpegClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		if (client.awaitingFrames) {
            client.notifyError(1);
        }
	}
}
