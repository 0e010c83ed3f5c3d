/*
 * Passes each failure status from SocksSocket to client.notifyError, which forwards it unchanged
 * to any ErrorListener.
 */
package com.miravel.camera;

import com.miravel.socks.StatusListener;

final class ConnectErrorCallback implements StatusListener {
	final MjpegClient client;

	ConnectErrorCallback(MjpegClient client) {
		this.client = client;
	}

    @Override
    public final void onStatus(int status) {
    	client.notifyError(status);
    }
}
