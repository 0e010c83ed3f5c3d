/*
 * Sends requests to a configured server and picks the path for each one: HTTPS to the LAN address,
 * HTTPS to the WAN address, or a cloud proxy through the native client. Requests either enter a
 * shared queue that a RequestWorker drains one at a time or run on their own thread through
 * executeAsync. Both paths call fetch, store the Result on the request and post the callback to
 * the UI thread. Routing state lives on each Connection (networkType, addressType, failedRequests,
 * wanTries), so fallbacks carry over between requests.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.core.RequestDoneListener;
import eu.evlavan.homer.core.NetworkListener;
import eu.evlavan.homer.types.ConnectionMode;
import eu.evlavan.homer.ui.PanelsView;

import java.security.KeyStore;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class RequestManager
{
	private final Activity activity;
	private final DefaultHttpClient secureClient;
	private final DefaultHttpClient plainClient;
	private boolean isBlackBerry;

	/**
	 * Loads the native library except where the OS name reports BlackBerry or QNX; the constructor
	 * repeats this test, so the native client is built only where the library was loaded.
	 */
	static
	{
		String os = System.getProperty("os.name").toLowerCase();
		if (!os.contains("blackberry") && !os.contains("qnx"))
		{
			System.loadLibrary("chilkathttp");
		}
	}

	com.chilkatsoft.a_2 chilkatClient;

	private final ConnectivityManager connectivityManager;
	private NetworkInfo wifiInfo;
	private NetworkInfo mobileInfo;

	public PanelsView panels;
	private NetworkListener networkListener;
	/**
	 * -1 means neither WiFi nor mobile is connected.
	 */
	private int currentNetworkType = -1;

	private int lastNetworkType = -1;
	private RequestWorker worker;

	private final Vector queue;
	RequestDoneListener callback;
	private boolean noLan;
	private boolean wanFailed = false;

	public RequestManager(final Activity activity)
	{
		queue = new Vector();
		this.activity = activity;
		connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		plainClient = createHttpClient(false);
		secureClient = createHttpClient(true);

		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("blackberry") || os.contains("qnx"))
		{
			isBlackBerry = true;
		}
		else
		{
			chilkatClient = new com.chilkatsoft.a_2(); 
			boolean success = chilkatClient.f("CHILKAT_UNLOCK_CODE");
			if (!success) chilkatClient = null;
		}

		restartWorker();
	}
	
	/**
	 * Picks route 1 (LAN), 2 (WAN) or 3 (cloud), with 0 meaning no usable route and an empty
	 * Result. skipLan is true only in the retry after a LAN failure.
	 */
	private Result routeRequest(final ServerRequest req, Boolean skipLan, Boolean forceLAN)
	{
		Connection connection = req.getConnection();
		if (connection == null)
			return new Result();
		wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		if (wifiInfo !=null && wifiInfo.isConnected()) { currentNetworkType = ConnectivityManager.TYPE_WIFI; }
		else if (mobileInfo !=null && mobileInfo.isConnected()) { currentNetworkType = ConnectivityManager.TYPE_MOBILE; }
		else currentNetworkType = -1;

		if (null != networkListener && currentNetworkType != lastNetworkType)
		{
			networkListener.onNetworkChanged();
		}
		lastNetworkType = currentNetworkType;
		
		// Routing goes back to LAN first when the network type has changed, or after 3 failures or
		// 5 tries on a remembered WAN route; for example, moving from mobile data to WiFi tries
		// the LAN address again.
		if (currentNetworkType != connection.networkType || (connection.addressType == 2 && connection.failedRequests >= 3) || (connection.addressType == 2 && connection.wanTries >= 5))
		{
			connection.wanTries = 0;
			connection.addressType = 0;
		}

		connection.networkType = currentNetworkType;
		
		int route = 0;
		String address = null;
		
		// Route 0 applies when WAN mode needs a remote address but none exists, or when LAN is
		// forced without a LAN address.
		if (((skipLan || currentNetworkType == ConnectivityManager.TYPE_MOBILE) && connection.wanAddress.length() == 0 && connection.remoteAccessMode == ConnectionMode.WAN)
				|| (forceLAN && connection.lanAddress.length() == 0))
		{
			route = 0;
		}
		else if (forceLAN && connection.lanAddress.length() > 0)
		{
			route = 1;
		}
		else if (skipLan || currentNetworkType == ConnectivityManager.TYPE_MOBILE)
		{
			if (connection.remoteAccessMode == ConnectionMode.WAN && connection.wanAddress.length() > 0)
			{
				route = 2;
			}
			else if (connection.remoteAccessMode == ConnectionMode.CLOUD)
			{
				route = 3;
			}
		}
		else
		{
			// Otherwise LAN comes first, unless the last successful route was WAN or cloud; that
			// choice sticks until the reset above.
			if (connection.lanAddress.length() > 0 && connection.addressType != 2 && connection.addressType != 3)
			{
				route = 1;
			}
			else if (connection.wanAddress.length() > 0 && connection.remoteAccessMode == ConnectionMode.WAN)
			{
				route = 2;
			}
			else if (connection.proxy != null && connection.remoteAccessMode == ConnectionMode.CLOUD)
			{
				route = 3;
			}
		}
		
		if (route == 1)
		{
			address = connection.lanAddress;
		}
		else if (route == 2)
		{
			if (connection.remoteAccessMode == ConnectionMode.CLOUD)
			{
				return fetchFromCloud(req);
			}

			if (connection.remoteAccessMode != ConnectionMode.WAN)
			{
				if (connection.autoSelected && connection.failedRequests > 3)
				{
					connection.autoSelected = false;
					wanFailed = true;
					if (networkListener != null) networkListener.onConnectionLost();
				}

				return new Result();
			}

			address = connection.wanAddress;
			// Counts WAN attempts toward the limit of 5 that resets routing above.
			connection.wanTries++;
		}
		else if (route == 3)
		{
			return fetchFromCloud(req);
		}
		else
		{
			return new Result();
		}

		String response = null;
		String url = "https://" + address + "/" + req.getUrl();

		// Tells the server which path was used: "status?x=1" gets "&address=LAN", while "status"
		// gets "?address=LAN".
		if (url.contains("?"))
			url += "&address=" + (route == 1 ? "LAN" : "WAN");
		else
			url += "?address=" + (route == 1 ? "LAN" : "WAN");

		response = httpGet(secureClient, url);

		Result result = new Result(null != response, response, route, currentNetworkType);

		if (null != response)
		{
			connection.failedRequests = 0;
			connection.lastAddress = address;
			// A 2 stored here keeps later requests off the LAN until the reset conditions above
			// hold.
			connection.addressType = route;

			if (wanFailed)
			{
				wanFailed = false;
			}

			if (networkListener != null)
			{
				networkListener.onServerReached();
			}

			connection.autoSelected = false;
		}
		else
		{
			// Failures add up until a success resets the count; after a LAN failure with a remote
			// option, the request is retried once with skipLan true.
			connection.failedRequests++;
			if (route == 1)
			{
				if ((connection.wanAddress.length() > 0 && connection.remoteAccessMode == ConnectionMode.WAN) || (connection.proxy != null && connection.remoteAccessMode == ConnectionMode.CLOUD))
				{
					result = routeRequest(req, true, false);
				}
				else
				{
					// With no remote option, the fourth consecutive failure of an auto-selected
					// connection reports it as lost.
					if (connection.autoSelected && connection.failedRequests > 3)
					{
						connection.autoSelected = false;
						wanFailed = true;
						if (networkListener != null) networkListener.onConnectionLost();
					}

					result = new Result();
				}
			}
		}

		noLan = skipLan;
		return result;
	}

	/**
	 * Returns the response body as UTF-8 text, or null on any failure, with both timeouts at 5
	 * seconds. The loop runs at most twice: an IllegalArgumentException from the secure client
	 * switches to the plain client and repeats the same URL.
	 */
	private String httpGet(HttpClient client, final String url)
	{
		while (true)
		{
			String response = null;

			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
			client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 5000);
			try
			{
				HttpGet get = new HttpGet(url);
				response = EntityUtils.toString(client.execute(get).getEntity(), "UTF-8");
			}
			catch (IllegalArgumentException e)
			{
				// retry once with the plain client's parameters
				if (client.equals(secureClient))
				{
					client = plainClient;
					continue;
				}
			}
			catch (Exception e)
			{

			}

			return response;
		}
	}

	/**
	 * Builds a thread-safe HTTP/1.1 client with http on port 80 and https on 443 through
	 * TlsSocketFactory, using the given restrictCiphers flag; if any step throws, a default
	 * DefaultHttpClient is returned instead.
	 */
	public static DefaultHttpClient createHttpClient(boolean restrictCiphers)
	{
		DefaultHttpClient client = null;
		try
		{
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf-8");

			params.setBooleanParameter("http.protocol.expect-continue", false);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new TlsSocketFactory(trustStore, restrictCiphers);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);
		}
		catch (Exception e)
		{
			client = new DefaultHttpClient();
		}

		return client;
	}

	/**
	 * Sends the request to the vpnIp host through the connection's proxy, trying the primary
	 * endpoint and then the secondary. It returns an empty Result, with no failure counted, when
	 * the native client is absent or the connection is not in cloud mode. Each miss increments
	 * failedRequests and retries while the count is below 3: from 0, three misses return a failed
	 * Result at 3, while from 5 a single miss returns at once.
	 */
	private Result fetchFromCloud(final ServerRequest req)
	{
		// each retry applies the proxy credentials and endpoints again
		for (;;)
		{
			if (isBlackBerry)
				return new Result();

			if (chilkatClient == null)
				return new Result();

			Connection connection = req.getConnection();
			if (connection.proxy == null)
				return new Result();
			if (connection.remoteAccessMode != ConnectionMode.CLOUD)
				return new Result();

			ProxyProfile proxy = connection.proxy;
			final String user = proxy.login;
			final String pass = proxy.password;

			chilkatClient.a(user);
			chilkatClient.b(pass);
			chilkatClient.a();

			final String url = "https://" + proxy.vpnIp + "/" + req.getUrl();
			String response = null;

			if (proxy.primaryIp != null && proxy.primaryIp.length() > 0)
			{
				chilkatClient.c(proxy.primaryIp);
				chilkatClient.a((int) proxy.primaryPort);

				response = chilkatClient.e(url);
			}

			if (response == null && proxy.secondaryIp != null && proxy.secondaryIp.length() > 0)
			{
				chilkatClient.c(proxy.secondaryIp);
				chilkatClient.a((int) proxy.secondaryPort);

				response = chilkatClient.e(url);

				if (response != null)
				{
					proxy.swap();
				}
			}

			if (response == null)
			{
				++connection.failedRequests;
				if (connection.failedRequests < 3)
				{
					continue;
				}
			}
			else
			{
				connection.failedRequests = 0;
			}

			// addressType 3 is set on success and on final failure alike, so routeRequest keeps
			// preferring the cloud until the network type changes.
			connection.addressType = 3;
			return new Result(response != null, response, connection.addressType, this.currentNetworkType);
		}
	}

	private void enqueue(ServerRequest req)
	{
		synchronized (queue)
		{
			queue.add(req);
		}
	}

	public final Vector getQueue()
	{
		return queue;
	}

	public final void setCallback(RequestDoneListener callback)
	{
		this.callback = callback;
	}

	public final void setNetworkListener(NetworkListener listener)
	{
		this.networkListener = listener;
	}

	public final void addRequest(ServerRequest req)
	{
		enqueue(req);
	}

	public final void clearQueue()
	{
		synchronized (queue)
		{
			queue.clear();
		}
	}

	/**
	 * Drops every queued request of the same type before appending, so at most one of each type
	 * waits; the index advances only when nothing was removed.
	 */
	public final void addOrReplace(ServerRequest req)
	{
		synchronized (queue)
		{
			for (int i = 0; i < queue.size();)
			{
				if (((ServerRequest) queue.get(i)).getType() == req.getType())
				{
					queue.remove(i);
					continue;
				}

				++i;
			}

			queue.add(req);
		}
	}

	public final ServerRequest pollRequest()
	{
		ServerRequest ret = null;
		synchronized (queue)
		{
			ret = (ServerRequest) queue.remove(0);
		}

		return ret;
	}

	public final void executeAsync(ServerRequest req)
	{
		new AsyncFetchThread(this, req).start();
	}

	public final void stopWorker()
	{
		worker.requestStop();
	}

	/**
	 * Only type 8 is deduplicated and skipped when one of that type is already queued; every other
	 * type is always appended.
	 */
	public final void addUniqueRequest(final ServerRequest req)
	{
		boolean found = false;
		if (req.getType() == 8)
		{
			try
			{
				// over a copy: the worker thread takes from the queue meanwhile
				for (Iterator i = new Vector(queue).iterator(); i.hasNext();)
				{
					ServerRequest r = (ServerRequest) i.next();
					if (r.getType() == req.getType())
					{
						found = true;
						break;
					}
				}

			}
			catch (NoSuchElementException ex)
			{
				found = false;
			}
		}

		if (!found)
			enqueue(req);
	}

	public final Result fetch(final ServerRequest req)
	{
		return routeRequest(req, false, false);
	}

	/**
	 * Asks any live worker to stop and starts a fresh one; the old thread exits only after its
	 * current loop pass, so both may briefly run together.
	 */
	public final void restartWorker()
	{
		if (worker != null && worker.isAlive())
			worker.requestStop();

		worker = new RequestWorker(this);
		worker.start();
	}

	/**
	 * Callbacks always run on the activity's UI thread, whichever thread produced the result.
	 */
	public final void notifyResult(final ServerRequest req)
	{
		activity.runOnUiThread(new CallbackNotifier(this, req));
	}
}
