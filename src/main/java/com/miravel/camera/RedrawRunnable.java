/*
 * Starts the view's playback if a view still exists; postRedraw schedules it 500 ms ahead.
 */
package com.miravel.camera;

final class RedrawRunnable implements Runnable {
	final MjpegClient client;

	RedrawRunnable(MjpegClient client) {
		this.client = client;
	}

    @Override
	public final void run() {
        if (client.mjpegView != null) {
            client.mjpegView.startPlayback();
        }
	}
}
