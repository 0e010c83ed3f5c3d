package com.miravel.camera;

/**
 * Forwards view errors and clears frameSeen so the frame timeout stays quiet afterwards.
 */
final class ErrorForwarder implements StatusListener {
	final ConnectTask task;

	ErrorForwarder(ConnectTask task) {
		this.task        = task;
	}

    @Override
	public final void onStatus(int status) {
		task.client.notifyError(status);
		task.client.frameSeen = false;
	}
}
