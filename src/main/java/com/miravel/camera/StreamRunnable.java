/*
 * Attaches the primary socket's inputStream to the view, in multipart mode when enabled, then
 * schedules playback through postRedraw.
 */
package com.miravel.camera;

final class StreamRunnable implements Runnable {
	final MjpegClient client;

	StreamRunnable(MjpegClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
        client.mjpegView.setStream(client.multipart ? new MjpegInputStream(client.inputStream, true) : new MjpegInputStream(client.inputStream));
        client.postRedraw();
	}
}
