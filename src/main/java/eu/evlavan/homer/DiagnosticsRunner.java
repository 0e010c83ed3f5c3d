/*
 * Holds the state of one network diagnostics pass and starts it. runDiagnostics resets the four
 * result flags, closes leftover dialogs and launches a background DiagnosticsTask. That task fills
 * the flags through these shared fields and posts the dialogs back on the UI thread. The running
 * flag blocks a second pass until the result dialog clears it.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public final class DiagnosticsRunner
{
	final Activity activity;
	ProgressDialog progressDialog;
	AlertDialog dialog;
	boolean internetReachable = false;
	boolean proxyReachable = false;
	boolean cloudReachable = false;
	boolean serverConnected = false;
	Connection connection;
	boolean running = false;

	public DiagnosticsRunner(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * A host counts as reachable only when a TCP connect succeeds within 5 seconds; any lookup or
	 * connect failure yields false.
	 */
	static boolean isHostReachable(final String addr, int port)
	{
		boolean reachable = false;
		try
		{
			Socket socket = openSocket(addr, port);
			socket.close();
			reachable = true;
		}
		catch (final Exception unused)
		{
		}
		return reachable;
	}

	private static Socket openSocket(String server, final int port) throws IOException
	{
		Socket socket = null;
		try
		{
			InetAddress inetAddress = InetAddress.getByName(server);

			SocketAddress socketAddress = new InetSocketAddress(inetAddress, port);

			socket = new Socket();

			int timeoutMs = 5000;
			socket.connect(socketAddress, timeoutMs);
		}
		catch (SocketTimeoutException ste)
		{
			System.err.println("Timed out waiting for the socket.");
			ste.printStackTrace();
			// A timeout can only come from connect, so socket is already assigned here.
			socket.close();
			throw ste;
		}
		catch (IOException e)
		{
			if (socket != null)
				socket.close();
			throw e;
		}

		return socket;
	}
	
	public final void dismissDialogs()
	{
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}
	
	public final void runDiagnostics(final Connection conn)
	{
		// Calls made while a pass is still in progress are ignored.
		if (running)
			return;
		running = true;

		connection = conn;
		internetReachable = false;
		proxyReachable = false;
		cloudReachable = false;
		serverConnected = false;
		
		dismissDialogs();
		
		new Thread(new DiagnosticsTask(this)).start();
	}
}
