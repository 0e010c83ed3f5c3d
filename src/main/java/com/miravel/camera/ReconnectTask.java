/*
 * Repeats ConnectTask's socket setup for later requests, passing connect as false. That lets
 * sendRequest pick the second slot in keep-alive mode and skip scheduling playback. It does not
 * touch the view's listeners. Any exception, including a failed connect or a header timeout, is
 * caught without an error report.
 */
package com.miravel.camera;

import android.net.Uri;
import android.os.AsyncTask;

import com.miravel.socks.ProxyConfig;
import com.miravel.socks.SocksSocket;

import java.net.InetSocketAddress;
import java.net.Socket;

final class ReconnectTask extends AsyncTask<Void, Void, Void> {
	final MjpegClient client;

	@Override
	protected final Void doInBackground(Void... params) {
		try {
			client.host = Uri.parse(client.url).getHost();
			client.port = Uri.parse(client.url).getPort();
			
			if (client.port < 0) {
				client.port = 80;
			}

			// sendRequest clears this flag again once it accepts a stream or enters polling.
			if (client.mjpegView != null) {
				client.mjpegView.stopRequested = true;
			}

			if (client.useProxy) {
				client.proxyConfig = new ProxyConfig();
				client.proxyConfig.setHost(client.proxyHost);
				client.proxyConfig.setSocksPort(client.socksPort);
				client.proxyConfig.setUsername(client.proxyUser);
				client.proxyConfig.setSocksPassword(client.proxyPassword);
				client.proxyConfig.setTargetHost(client.host);
				client.proxyConfig.setTargetPort(client.port);					
				
				// The callback carries connect false, matching the direct path below.
				new SocksSocket(client.proxyConfig, SocksSocket.COMMAND_CONNECT,new ConnectCallback(client, false), new ConnectErrorCallback(client));
		    } else {
	    		Socket clientSocket = new Socket();
		        clientSocket.setSoTimeout(5000);
		        clientSocket.connect(new InetSocketAddress(client.host, client.port), 5000);

		 		try {
		 			client.sendRequest(clientSocket, false);
				} catch (OutOfMemoryError error) {
						if (client.running)
							client.notifyError(7);
				}
			}
		} catch (Exception ex) {	    	
		}

		return null;
	}

	
	ReconnectTask(MjpegClient client) {
    	this.client = client;
	}
}
