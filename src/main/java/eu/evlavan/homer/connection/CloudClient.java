/*
 * The held Account is the shared state. login and loadAccount set it, getAccountJson saves it, and
 * getAccountId passes its id (0 when there is none) to every account-scoped cloud call. register
 * checks the server over LAN, runs three cloud steps in order and then hands over to attach.
 * attach builds the ProxyProfile through getProfile and reports to the listener, and any failure
 * along the way goes out through notifyFailure. authenticate and updateConnection reuse login and
 * getProfile, so they also replace or depend on the held account.
 */
package eu.evlavan.homer.connection;

import android.app.Activity;

import eu.evlavan.homer.Connection;
import eu.evlavan.homer.core.RegistrationListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Cloud client used by the screens: logs in to the cloud account, lists and registers
 * servers and builds the proxy profile of a server, over the cloud API access methods
 * of ApiClient. Every method except the constructor, setListener, getAccountJson,
 * loadAccount and getCloudUrl talks to the cloud, so they are called from worker threads.
 */
public final class CloudClient {

	/**
	 * One ApiClient per CloudClient, built from the activity passed to the constructor.
	 */
	private final ApiClient client;
	/**
	 * null until login or loadAccount succeeds, and reset to null by both when they fail.
	 */
	private Account account;
	/**
	 * May stay null. attach and notifyFailure check for that and then report nothing.
	 */
	private RegistrationListener listener;

	public CloudClient(Activity activity) {
		client = new ApiClient(activity);
	}

	/*
	 * Receiver of the register/attach outcome: onRegistered(Connection) on success,
	 * onRegistrationFailed(Connection, int code) on failure.
	 */
	public void setListener(RegistrationListener listener) {
		this.listener = listener;
	}

	/*
	 * Logs in and keeps the account.
	 * Returns: 0 ok, 602 bad e-mail or password, 605 locked, 607 not activated,
	 * 			1010 no answer from the cloud, other cloud error codes as they come
	 */
	public int login(String email, String password) {
		int code = client.login(email, password);
		if (code == 0) {
			// Cleared before the fetch, so a failed fetch does not leave the account from an
			// earlier login in place.
			account = null;
			try {
				account = client.getAccount();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The login itself worked, but no account could be read, so success is turned into
			// 1010.
			if (account == null)
				code = 1010;
		}
		return code;
	}

	/*
	 * Servers registered with the logged-in account; an empty array, never null.
	 */
	public VpnServer[] getServers() {
		VpnServer[] servers = null;
		try {
			servers = client.getRegisteredServers(getAccountId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A JSON error and a null reply both end as an empty array.
		return servers != null ? servers : new VpnServer[0];
	}

	/*
	 * The held account as JSON text (as Account.toJson writes it), or null when none.
	 */
	public String getAccountJson() {
		if (account == null)
			return null;
		try {
			// The text has the wrapped form {"account":{...}} that toJson builds.
			return account.toJson().toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Restores the account written by getAccountJson; null or bad text leaves no account.
	 */
	public void loadAccount(String json) {
		// Cleared first, so any early return or parse error leaves no account at all.
		account = null;
		if (json == null || json.length() == 0)
			return;
		try {
			JSONObject o = new JSONObject(json);
			// Accepts both the wrapped form from getAccountJson and a bare account object.
			account = Account.fromJson(o.has("account") ? o.getJSONObject("account") : o);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * URL of the cloud API (config.json 'cloud_url').
	 */
	public String getCloudUrl() {
		return client.loadCloudUrl();
	}

	/*
	 * Proxy profile of the server with the given UUID, from its VPN configuration,
	 * or null if the cloud gives none. Login and password are left to the caller.
	 */
	public ProxyProfile getProfile(String uuid) {
		VpnConfig config = null;
		try {
			config = client.getVpnConfig(uuid, getAccountId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A primary proxy is required. The secondary one is optional; without it, secondaryIp and
		// secondaryPort keep their defaults "" and 0, which ProxyProfile.swap treats as no
		// secondary.
		if (config == null || config.primaryProxy == null)
			return null;
		ProxyProfile profile = new ProxyProfile();
		profile.vpnIp = config.vpnIp;
		profile.primaryIp = config.primaryProxy.externalIp;
		profile.primaryPort = config.primaryProxy.socksPort;
		if (config.secondaryProxy != null) {
			profile.secondaryIp = config.secondaryProxy.externalIp;
			profile.secondaryPort = config.secondaryProxy.socksPort;
		}
		return profile;
	}

	public boolean isRegistered(String uuid) {
		return client.isServerRegistered(uuid);
	}

	/*
	 * Registers the server in the cloud under the logged-in account, creates its VPN,
	 * installs the VPN archive on the server over LAN and sets connection.proxy.
	 * The outcome goes to the listener (failure codes: cloud error codes, 1006 archive
	 * not fetched, 1007 no usable reply from the server, or the server's HTTP status).
	 */
	public void register(Connection connection) {
		// This is 0 when no account is held; the value is still sent to the cloud steps.
		long accountId = getAccountId();
		int code;
		try {
			// The LAN check comes first, so a server that cannot be reached with this password
			// fails with 1007 before anything is registered in the cloud.
			if (!client.testDownload(connection.lanAddress, connection.password))
				code = 1007;
			else {
				code = client.registerServer(connection.label, connection.deviceUUID, accountId, connection.lanAddress);
				// Each step runs only when the previous one returned 0. The first non-zero code
				// stops the chain and is the one reported; for example, if createVpn fails,
				// installArchive is skipped and the listener gets createVpn's code.
				if (code == 0)
					code = client.createVpn(connection.deviceUUID, accountId);
				if (code == 0)
					code = client.installArchive(connection.lanAddress, connection.password, connection.deviceUUID, accountId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			code = -1;
		}
		if (code == 0)
			attach(connection);
		else
			notifyFailure(connection, code);
	}

	/*
	 * The server is registered already: sets connection.proxy from its VPN configuration.
	 * The outcome goes to the listener.
	 */
	public void attach(Connection connection) {
		ProxyProfile profile = getProfile(connection.deviceUUID);
		if (profile == null) {
			// -1 covers every case with no profile: a JSON error, no configuration, or no primary
			// proxy.
			notifyFailure(connection, -1);
			return;
		}
		connection.proxy = profile;
		if (listener != null)
			listener.onRegistered(connection);
	}

	/*
	 * Returns: 0 created, 40 e-mail taken, 608 password insecure, 609 locked,
	 * 			610 password equals e-mail, -1 no answer
	 */
	public int createAccount(String email, String password) {
		Account newAccount = new Account();
		// A new account is sent with id 0 and inactive. The alias keeps its default "".
		newAccount.id = 0;
		newAccount.email = email;
		newAccount.password = password;
		newAccount.active = false;
		newAccount.admin = false;
		newAccount.language = 0;
		try {
			// The cloud's reply is turned into the int code listed above.
			return ApiClient.getErrorCode(client.addAccount(newAccount));
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/*
	 * Returns: 0 new password sent, 23 account not found, -1 no answer, others as they come
	 */
	public int resetPassword(String email) {
		try {
			return client.resetPassword(email);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public int resendActivation(String email) {
		return client.resendActivation(email);
	}

	/*
	 * True if the account logs in and the server's VPN configuration can be had through it.
	 */
	public boolean authenticate(String uuid, String login, String password) {
		// Short-circuit: getProfile runs only after a successful login. As a side effect, the held
		// account becomes the one logged in here.
		return login(login, password) == 0 && getProfile(uuid) != null;
	}

	/*
	 * Refreshes the proxy endpoints of connection.proxy from the cloud, keeping the
	 * stored login, password and alias.
	 */
	public void updateConnection(Connection connection) {
		ProxyProfile profile = getProfile(connection.deviceUUID);
		if (profile == null)
			return;
		// Login, password and alias survive the refresh. If the connection had no proxy, they keep
		// the new profile's "" defaults.
		if (connection.proxy != null) {
			profile.login = connection.proxy.login;
			profile.password = connection.proxy.password;
			profile.alias = connection.proxy.alias;
		}
		connection.proxy = profile;
	}

	/*
	 * True if the server with the given UUID is connected to the cloud.
	 */
	public boolean isServerConnected(String uuid) {
		return client.isServerConnected(uuid);
	}

	/*
	 * Paths of the resources the cloud offers for the given version; empty array, never null.
	 */
	public String[] getResourcePaths(String version) {
		JSONArray list = client.getResourceList(version);
		// A null list from the cloud gives an empty array, never null.
		if (list == null)
			return new String[0];
		String[] values = new String[list.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = list.optString(i);
		return values;
	}

	private long getAccountId() {
		return account != null ? account.id : 0;
	}

	private void notifyFailure(Connection connection, int code) {
		if (listener != null)
			listener.onRegistrationFailed(connection, code);
	}
}
