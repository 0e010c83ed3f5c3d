package eu.evlavan.homer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.core.DeviceFoundListener;
import eu.evlavan.homer.core.LifecycleListener;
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
	private LifecycleListener networkListener;
	private int currentNetworkType = -1;

	private int lastNetworkType = -1;
	private RequestWorker worker;

	private final Vector queue;
	DeviceFoundListener callback;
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
	
	private Result routeRequest(final ServerRequest req, Boolean startsWithLan, Boolean forceLAN)
	{
		Connection device = req.getProject();
		if (device == null)
			return new Result();
		wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		if (wifiInfo !=null && wifiInfo.isConnected()) { currentNetworkType = ConnectivityManager.TYPE_WIFI; }
		else if (mobileInfo !=null && mobileInfo.isConnected()) { currentNetworkType = ConnectivityManager.TYPE_MOBILE; }
		else currentNetworkType = -1;

		if (null != networkListener && currentNetworkType != lastNetworkType)
		{
			networkListener.onWifiChanged();
		}
		lastNetworkType = currentNetworkType;
		
		if (currentNetworkType != device.networkType || (device.addressType == 2 && device.failedRequests >= 3) || (device.addressType == 2 && device.wanTries >= 5))
		{
			device.wanTries = 0;
			device.addressType = 0;
		}

		device.networkType = currentNetworkType;
		
		int protocol = 0;
		String address = null;
		
		if (((startsWithLan || currentNetworkType == 0) && device.wanAddress.length() == 0 && device.remoteAccessMode == ConnectionMode.WAN)
				|| (forceLAN && device.lanAddress.length() == 0))
		{
			protocol = 0;
		}
		else if (forceLAN && device.lanAddress.length() > 0)
		{
			protocol = 1;
		}
		else if (startsWithLan || currentNetworkType == 0)
		{
			if (device.remoteAccessMode == ConnectionMode.WAN && device.wanAddress.length() > 0)
			{
				protocol = 2;
			}
			else if (device.remoteAccessMode == ConnectionMode.CLOUD)
			{
				protocol = 3;
			}
		}
		else
		{
			if (device.lanAddress.length() > 0 && device.addressType != 2 && device.addressType != 3)
			{
				protocol = 1;
			}
			else if (device.wanAddress.length() > 0 && device.remoteAccessMode == ConnectionMode.WAN)
			{
				protocol = 2;
			}
			else if (device.proxy != null && device.remoteAccessMode == ConnectionMode.CLOUD)
			{
				protocol = 3;
			}
		}
		
		if (protocol == 1)
		{
			address = device.lanAddress;
		}
		else if (protocol == 2)
		{
			if (device.remoteAccessMode == ConnectionMode.CLOUD)
			{
				Result result = fetchFromCloud(req);
				return result;
			}

			if (device.remoteAccessMode != ConnectionMode.WAN)
			{
				if (device.autoSelected && device.failedRequests > 3)
				{
					device.autoSelected = false;
					wanFailed = true;
					if (networkListener != null) networkListener.onConnectionLost();
				}

				return new Result();
			}

			address = device.wanAddress;
			device.wanTries++;
		}
		else if (protocol == 3)
		{
			Result result = fetchFromCloud(req);
			return result;
		}
		else
		{
			return new Result();
		}

		String response = null;
		String url = "https://" + address + "/" + req.getUrl();

		if (url.contains("?"))
			url += "&address=" + (protocol == 1 ? "LAN" : "WAN");
		else
			url += "?address=" + (protocol == 1 ? "LAN" : "WAN");

		response = httpGet(secureClient, url);

		Result result = new Result(null != response, response, protocol, currentNetworkType);

		if (null != response)
		{
			device.failedRequests = 0;
			device.lastAddress = address;
			device.addressType = protocol;

			if (wanFailed)
			{
				wanFailed = false;
			}

			if (networkListener != null)
			{
				networkListener.onProgressEnd();
			}

			device.autoSelected = false;
		}
		else
		{
			device.failedRequests++;
			if (protocol == 1)
			{
				if ((device.wanAddress.length() > 0 && device.remoteAccessMode == ConnectionMode.WAN) || (device.proxy != null && device.remoteAccessMode == ConnectionMode.CLOUD))
				{
					result = routeRequest(req, true, false);
				}
				else
				{
					if (device.autoSelected && device.failedRequests > 3)
					{
						device.autoSelected = false;
						wanFailed = true;
						if (networkListener != null) networkListener.onConnectionLost();
					}

					result = new Result();
				}
			}
		}

		noLan = startsWithLan;
		return result;
	}

	private String httpGet(HttpClient mHttpClient, final String url)
	{
		while (true)
		{
			String response = null;

			HttpParams params = mHttpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			mHttpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
			mHttpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 5000);
			try
			{
				HttpGet mHttpGet = new HttpGet(url);
				response = EntityUtils.toString(mHttpClient.execute(mHttpGet).getEntity(), "UTF-8");
			}
			catch (IllegalArgumentException e)
			{
				// retry once with the plain client's parameters
				if (mHttpClient.equals(secureClient))
				{
					mHttpClient = plainClient;
					continue;
				}
			}
			catch (Exception e)
			{

			}

			return response;
		}
	}

	public static DefaultHttpClient createHttpClient(boolean stricted)
	{
		DefaultHttpClient ret = null;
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

			SSLSocketFactory sf = new TlsSocketFactory(trustStore, stricted);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			ret = new DefaultHttpClient(ccm, params);
		}
		catch (Exception e)
		{
			ret = new DefaultHttpClient();
		}

		return ret;
	}

	private Result fetchFromCloud(final ServerRequest req)
	{
		// each retry applies the proxy credentials and endpoints again
		for (;;)
		{
			if (isBlackBerry)
				return new Result();

			if (chilkatClient == null)
				return new Result();

			Connection dev = req.getProject();
			if (dev.proxy == null)
				return new Result();
			if (dev.remoteAccessMode != ConnectionMode.CLOUD)
				return new Result();

			ProxyProfile profile = dev.proxy;
			final String user = profile.login;
			final String pass = profile.password;

			chilkatClient.a(user);
			chilkatClient.b(pass);
			chilkatClient.a();

			final String url = "https://" + profile.vpnIp + "/" + req.getUrl();
			String response = null;

			if (profile.primaryIp != null && profile.primaryIp.length() > 0)
			{
				chilkatClient.c(profile.primaryIp);
				chilkatClient.a((int) profile.primaryPort);

				response = chilkatClient.e(url);
			}

			if (response == null && profile.secondaryIp != null && profile.secondaryIp.length() > 0)
			{
				chilkatClient.c(profile.secondaryIp);
				chilkatClient.a((int) profile.secondaryPort);

				response = chilkatClient.e(url);

				if (response != null)
				{
					profile.swap();
				}
			}

			if (response == null)
			{
				++dev.failedRequests;
				if (dev.failedRequests < 3)
				{
					continue;
				}
			}
			else
			{
				dev.failedRequests = 0;
			}

			dev.addressType = 3;
			return new Result(response != null, response, dev.addressType, this.currentNetworkType);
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

	public final void setCallback(DeviceFoundListener callback)
	{
		this.callback = callback;
	}

	public final void setNetworkListener(LifecycleListener listener)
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
		AsyncFetchThread thread = new AsyncFetchThread(this, req);
		thread.start();
	}

	public final void stopWorker()
	{
		worker.requestStop();
	}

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

	public final void restartWorker()
	{
		if (worker != null && worker.isAlive())
			worker.requestStop();

		worker = new RequestWorker(this);
		worker.start();
	}

	public final void notifyResult(final ServerRequest req)
	{
		final CallbackNotifier r = new CallbackNotifier(this, req);
		activity.runOnUiThread(r);
	}
}
