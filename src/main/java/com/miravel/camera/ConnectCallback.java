package com.miravel.camera;

import java.io.BufferedWriter;

import com.miravel.socks.ReadyHandler;
import com.miravel.socks.SocksSocket;

/**
 * Called by SocksSocket once the proxy connection is up. connect is passed as sendRequest's
 * connect flag: true from ConnectTask, false from ReconnectTask. Errors are reported only while
 * running.
 */
final class ConnectCallback implements ReadyHandler {
	final MjpegClient client;
	private final boolean connect;

	ConnectCallback(MjpegClient client, boolean connect) {
		this.connect = connect;
		this.client = client;
	}

    @Override
	public final void onReady(SocksSocket sock, BufferedWriter writer) {
    	try {
            client.sendRequest(sock, connect);
		} catch (OutOfMemoryError error) {
			if (client.running) {
				client.notifyError(7);
			}
		} catch (Exception ex) {
			if (client.running) {
				client.notifyError(1);
			}
		}
    }
}
