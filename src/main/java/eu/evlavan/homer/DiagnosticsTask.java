/*
 * Runs the diagnostics checks on a background thread in a fixed order: internet first, and only if
 * that works, the proxy, then the cloud host, then the server behind the cloud. Results go into
 * the runner's flags. The progress dialog is posted before the checks and the result dialog after
 * them, both on the UI thread.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.connection.CloudClient;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

final class DiagnosticsTask implements Runnable
{
	final DiagnosticsRunner owner;

	DiagnosticsTask(final DiagnosticsRunner owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		owner.activity.runOnUiThread(new ShowProgressTask(owner));
		// The second check address is tried only when the first one fails.
		owner.internetReachable = isInternetReachable(0, "8.8.8.8:53");

		if (!owner.internetReachable)
			owner.internetReachable = isInternetReachable(1, "8.8.4.4:53");

		if (owner.internetReachable)
		{
			owner.proxyReachable = false;
			
			// The primary proxy is probed on port 1080; the secondary only if the primary is empty
			// or unreachable.
			if (owner.connection.proxy != null)
			{
				if (owner.connection.proxy.primaryIp.length() > 0)
					owner.proxyReachable = DiagnosticsRunner.isHostReachable(owner.connection.proxy.primaryIp, 1080);

				if (!owner.proxyReachable)
				{
					if (owner.connection.proxy.secondaryIp.length() > 0)
						owner.proxyReachable = DiagnosticsRunner.isHostReachable(owner.connection.proxy.secondaryIp, 1080);
				}
			}

			CloudClient cloud = new CloudClient(owner.activity);
			String url = cloud.getCloudUrl();

			owner.cloudReachable = false;
			try
			{
				URL u = new URL(url);
				String host = u.getHost();
				InetAddress inetAddress = InetAddress.getByName(host);
				owner.cloudReachable = DiagnosticsRunner.isHostReachable(inetAddress.getHostAddress(), u.getPort() < 0 ? 443 : u.getPort());
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}

			// The server status is queried only after the cloud host answers, so serverConnected
			// otherwise stays false.
			if (owner.cloudReachable)
				owner.serverConnected = cloud.isServerConnected(owner.connection.deviceUUID);
		}

		owner.activity.runOnUiThread(new ShowDiagnosticsDialogTask(owner));
	}

	/*
	 * Reachability of internet check address i ("host:port"): entry i of "internet_check" in
	 * assets/config.json, or fallback when the file names none.
	 */
	private boolean isInternetReachable(int i, String fallback)
	{
		String address = fallback;
		try
		{
			InputStream is = owner.activity.getAssets().open("config.json");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			address = new JSONObject(new String(buffer)).getJSONArray("internet_check").getString(i);
		}
		catch (Exception e)
		{
		}
		// Splits at the last colon, so "host:53" gives host "host" and port 53.
		int colon = address.lastIndexOf(':');
		return DiagnosticsRunner.isHostReachable(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}
}
