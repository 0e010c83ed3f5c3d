/*
 * Runs the first connection attempt on a background thread. It resets the client's counters, finds
 * and wires the MjpegView, then opens a socket to the camera, directly or through a SOCKS proxy,
 * and hands it to sendRequest with connect set to true. Host and port come from the client's url,
 * with port 80 when the URL gives none.
 */
package com.miravel.camera;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.miravel.socks.ProxyConfig;
import com.miravel.socks.SocksSocket;
import com.miravel.wihome.R;

import java.net.InetSocketAddress;
import java.net.Socket;

final class ConnectTask extends AsyncTask<Void, Void, Void> {
	final MjpegClient client;

	@Override
	protected final Void doInBackground(Void... voids) {
	    // connectCount is reset so the first request uses the primary socket, and awaitingFrames is set
	    // so the 9 s frame timeout can report.
	    client.connectCount = 2;
	    client.awaitingFrames = true;

	    // The lookup relies on start or restart having just set the video_mjpeg layout, and later
	    // steps use the view without checking it.
	    client.mjpegView = ((MjpegView)((Activity)client.context).findViewById(R.id.mjpeg_viewer));
	    client.notifyConnect();
		client.mjpegView.setStatusListener(new ErrorForwarder(this));
		client.mjpegView.setFrameListener(new ReadyForwarder(this));
		client.mjpegView.post(client.mjpegView::requestFocus);
		client.mjpegView.setRenderMode();        
        client.mjpegView.unpause();

		try {
			if (!client.released) {
				client.host = Uri.parse(client.url).getHost();
				client.port = Uri.parse(client.url).getPort();
				
				if (client.port < 0) {
					client.port = 80;
				}

				if (client.mjpegView != null) {
					client.mjpegView.stopRequested = true;
				}

				// Proxy mode connects through SocksSocket, which calls ConnectCallback once the
				// tunnel is up and reports failures as statuses through ConnectErrorCallback.
				if (client.useProxy) {
					client.proxyConfig = new ProxyConfig();
					client.proxyConfig.setHost(client.proxyHost);
					client.proxyConfig.setSocksPort(client.socksPort);
					client.proxyConfig.setUsername(client.proxyUser);
					client.proxyConfig.setSocksPassword(client.proxyPassword);
					client.proxyConfig.setTargetHost(client.host);
					client.proxyConfig.setTargetPort(client.port);					
					
					new SocksSocket(client.proxyConfig, SocksSocket.COMMAND_CONNECT,new ConnectCallback(client, true), new ConnectErrorCallback(client));

			    } else {
		    		Socket clientSocket = new Socket();
			        // The 5 s read timeout also bounds each blocking header and frame read inside
			        // sendRequest; a timeout throws and lands in the outer catch as error 1.
			        clientSocket.setSoTimeout(5000);
			        clientSocket.connect(new InetSocketAddress(client.host, client.port), 5000);

			 		try {
			 			client.sendRequest(clientSocket, true);
					} catch (OutOfMemoryError error) {
							if (client.running)
								client.notifyError(7);
					}
			    }
			 }
		} catch (Exception ex) {
	    	// Clearing awaitingFrames stops TimeoutRunnable from reporting a second error.
	    	client.notifyError(1);
	    	client.awaitingFrames = false;
		}

		return null;
	 }

	
	ConnectTask(MjpegClient client) {
    	this.client = client;
	}
}
