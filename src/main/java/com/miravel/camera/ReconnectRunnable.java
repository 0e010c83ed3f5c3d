/*
 * Posted by sendRequest 15 s after a keep-alive stream opens; each run starts a new ReconnectTask.
 */
package com.miravel.camera;

final class ReconnectRunnable implements Runnable {
	final MjpegClient client;

	ReconnectRunnable(MjpegClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		new ReconnectTask(client).execute();
	}
}
