package com.miravel.camera;

/**
 * Each drawn frame increments drawnFrames, which the 11 s rule in sendRequest checks, and
 * restarts the 9 s frame timeout.
 */
final class ReadyForwarder implements EventListener {
	final ConnectTask task;

	ReadyForwarder(ConnectTask task) {
		this.task = task;
	}

    @Override
	public final void onComplete() {
		task.client.drawnFrames = task.client.drawnFrames + 1;
		task.client.frameHandler.removeCallbacks(task.client.timeoutRunnable);
		task.client.frameHandler.postDelayed(task.client.timeoutRunnable, 9000);

		if (task.client.readyListener != null) {
			task.client.readyListener.onReady();
		}
	}
}
