package com.miravel.camera;

/**
 * Forwards view errors and clears awaitingFrames so the frame timeout stays quiet afterwards.
 */
final class ErrorForwarder implements StatusListener {
	final ConnectTask task;

	ErrorForwarder(ConnectTask task) {
		this.task        = task;
	}

    @Override
	public final void onStatus(int status) {
		task.client.notifyError(status);
		task.client.awaitingFrames = false;
	}
}
