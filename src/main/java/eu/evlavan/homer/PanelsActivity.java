package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.miravel.wihome.R;

import eu.evlavan.homer.connection.CloudClient;
import eu.evlavan.homer.core.DeviceCallback;
import eu.evlavan.homer.core.EventSink;
import eu.evlavan.homer.core.ConnectionStateListener;
import eu.evlavan.homer.core.NetworkListener;
import eu.evlavan.homer.core.PasswordListener;
import eu.evlavan.homer.core.OrientationListener;
import eu.evlavan.homer.core.ProgressListener;
import eu.evlavan.homer.core.UpdateListener;
import eu.evlavan.homer.discovery.MdnsDiscoverer;
import eu.evlavan.homer.discovery.ResultsCallback;
import eu.evlavan.homer.discovery.WifiDiscovery;
import eu.evlavan.homer.types.ConnectionMode;
import eu.evlavan.homer.ui.ConnectionsPresenter;
import eu.evlavan.homer.ui.PanelsView;

import java.util.ArrayList;

/**
 * Activity that is reponsible for display and manipulation of panel configuration.
 * 
 */
public class PanelsActivity extends Activity implements ConnectionStateListener, ProgressListener,
		NetworkListener, PasswordListener, UpdateListener, EventSink, DeviceCallback, ResultsCallback {

	PanelsView panelsView;

	ConnectionStore connectionStore;

	ServerApiClient networkController;

	DialController panelController;

	private MapCache resourceManager;

	private SoundLoader soundLoader;

	ConnectionsPresenter connectionsPresenter;

	/**
	 * Dialog displayed during download and connection sequence.
	 *
	 */
	ProgressDialog progressDialog;

	/**
	 * Secondary progress dialog, dismissed when the activity pauses or is destroyed.
	 */
	ProgressDialog waitDialog;

	/**
	 * Error dialog.
	 */
	AlertDialog alertDialog;

	/**
	 * Connection to the HE that is currently controlled by the activity.
	 */
	Connection currentConnection;

	private ApiResult serverStatus;

	private SettingsProvider settings;

	private long pauseTimestamp;

	OrientationListener orientationListener;

	boolean searchPending;

	private boolean resumedRecently;

	boolean isBlackBerry;

	/**
	 * Should app launch on Connections view (false) or Panels view (true).
	 */
	boolean autoSelect = true;

	/**
	 * Is returning from ConnectionListActivity or another flow is taking place.
	 */
	boolean returnedToList = false;

	/**
	 * Set while a connection attempt is in progress.
	 */
	protected boolean connecting;

	private BroadcastReceiver wifiReceiver;

	private boolean systemBarEnabled;

	private DiagnosticsRunner diagnosticsRunner;

	/**
	 * Keeps the keyguard off while the activity is in front; re-enabled in onPause.
	 */
	private KeyguardLock keyguardLock;

	private final int maxRetries = 5;

	private final int connectionMenuBaseId = 2000;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		// Paired with releaseLock in onDestroy.
		MdnsDiscoverer.INSTANCE.acquireLock(this);

		// initial window setup
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Read once per instance; onResume compares the stored result with the current setting.
		if (SettingsProvider.getInstance(this).getBoolean("systemBar")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			systemBarEnabled = true;
		} else {
			systemBarEnabled = false;
		}

		// Matches "blackberry" or "qnx" in the OS name, case-insensitively. Only used to keep the
		// generic title on the connections dialog.
		isBlackBerry = (System.getProperty("os.name").toLowerCase().contains(
				"blackberry") || System.getProperty("os.name").toLowerCase()
				.contains("qnx"));

		setContentView(R.layout.panels);

		// create db reference
		this.panelsView = (PanelsView) findViewById(R.id.panelsView);
		this.connectionStore = new ConnectionStore(this);
		this.connectionStore.setListener(this);
		this.networkController = new ServerApiClient(this);
		this.networkController.setConnectionStore(this.connectionStore);
		this.resourceManager = new MapCache(this);
		this.panelController = new DialController(this.networkController, this.connectionStore);

		this.networkController.getRequestQueue().setNetworkListener(this);
		this.settings = SettingsProvider.getInstance(this);

		this.orientationListener = new OrientationListener(this);
		this.orientationListener.setCallback(this.panelController);

		this.connectionsPresenter = new ConnectionsPresenter(this, this.connectionStore);
		this.connectionsPresenter.setListener(this);
		this.networkController.setPanelStatusListener(this.connectionsPresenter);
		this.networkController.setProjectChangeListener(this);

		this.soundLoader = new SoundLoader();

		this.panelsView.setResourceManager(this.resourceManager);
		this.panelsView.setPanelController(this.panelController);
		this.panelsView.setConnectionStore(this.connectionStore);
		this.networkController.getRequestQueue().panels = this.panelsView;

		this.panelController.setDataSource(this.resourceManager);

		this.wifiReceiver = new WifiStateReceiver(this, this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		registerReceiver(wifiReceiver, filter);

		if (state != null) {
			this.pauseTimestamp = state.getLong("pauseTimestamp");
			// The saved id is copied into the intent only when the launching intent has none, so
			// an explicit id from the caller takes precedence. After recreation, autoSelect is
			// turned off.
			long connId = state.getLong("connectionId", -1);
			if (getIntent().getLongExtra("connectionId", -1) == -1) {
				getIntent().putExtra("connectionId", connId);
			}
			autoSelect = false;
		}
		
		this.returnedToList = false;
		
		this.diagnosticsRunner = new DiagnosticsRunner(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu options) {
		super.onCreateOptionsMenu(options);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.inpanels, options);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		MdnsDiscoverer.INSTANCE.releaseLock();
		
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (waitDialog != null) {
			waitDialog.dismiss();
		}

		this.resourceManager.clearMemoryCache();
		
		if (this.wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
		}
		
		this.wifiReceiver = null;
	}

	/**
	 * Attempts to change current configuration. Updates panel view after favorite list has been
	 * modified. Configuration changes are persisted to local database.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		CellItem neighbor = null;

		switch (item.getItemId()) {
		case R.id.menuPanelList:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.selectPanel);
			builder.setItems(this.panelController.getVisibleNames(),
					new SelectOptionListener(this));
			builder.show();
			break;
		case R.id.menuFavSwitch:
			toggleFavorites();
			break;
		case R.id.menuShowHideLabels:
			this.panelsView.toggleLabels();
			break;
		case R.id.menuAddToFav:
			Connection conn = this.connectionStore.getCurrent();
			CellItem selectedItem = this.panelController.getSelectedItem();
			// favorite: the panel is added when false and removed when true.
			if (selectedItem != null && conn != null) {
				if (!selectedItem.favorite && conn.addFavorite(selectedItem.id)) {
					this.panelController.showItem(selectedItem);
					this.connectionStore.update(conn);
					Toast.makeText(this, R.string.panelAddedToFav,
							Toast.LENGTH_SHORT).show();
				} else if (selectedItem.favorite && conn.removeFavorite(selectedItem.id)) {
					// The neighbor is looked up before hideItem, while the item is still among the
					// favorites shown. If no neighbor is left, the favorites filter is switched
					// off.
					if (this.currentConnection != null && this.currentConnection.workWithFavorites) {
						neighbor = this.panelController.getNeighbor(selectedItem);
					} else {
						neighbor = null;
					}
					this.panelController.hideItem(selectedItem);
					this.connectionStore.update(conn);

					if (this.currentConnection != null && this.currentConnection.workWithFavorites && neighbor == null) {
						Toast.makeText(this, R.string.toastNoMoreFavPanels, Toast.LENGTH_LONG).show();
						this.panelController.setSelectedItem(null);
						toggleFavorites();
					} else {
						Toast.makeText(this,
								R.string.panelRemovedFromFav, Toast.LENGTH_SHORT).show();
					}
				}
				
				// Still filtered, so the neighbor found before hiding is shown. null lets the view
				// pick a panel.
				if (this.currentConnection != null && this.currentConnection.workWithFavorites) {
					this.panelsView.showPanel(neighbor);
				}
			}
			break;
		case R.id.menuConnectionList:
			showConnectionList();
			break;
		case R.id.menuShowConnections:

			AlertDialog.Builder conBuilder = new AlertDialog.Builder(this);

			// A connection with proxy support has its label as the title, except on BlackBerry.
			if (isBlackBerry == true || this.currentConnection == null
					|| this.currentConnection.proxySupport == false) {
				conBuilder.setTitle(R.string.menuConnections);
			} else {
				conBuilder.setTitle(this.currentConnection.label);
			}
			ArrayList<Connection> connections = this.connectionStore.getConnections();
			// An empty list shows a toast instead of an empty dialog.
			if (connections.size() == 0) {
				Toast.makeText(this, R.string.toastNoConnections, Toast.LENGTH_SHORT)
						.show();
			} else {
				ConnectionMenuAdapter adapter = new ConnectionMenuAdapter(this, this, connections);
				conBuilder.setAdapter(adapter, new DeviceChoiceListener(this, connections));
				conBuilder.show();
			}
			break;
		// Matched by id, then the connection is looked up by the item's title.
		case connectionMenuBaseId:
			String name = item.getTitle().toString();
			Connection potential = this.connectionStore.findByName(name);
			if (potential != null) {
				this.autoSelect = true;
				onConnectionSelected(potential);
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Updates panels switch option in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		CellItem currentPanel = this.panelController.getSelectedItem();
		if (currentPanel != null && currentPanel.favorite) {
			menu.findItem(R.id.menuAddToFav).setTitle(R.string.menuRemoveFromFav);
			menu.findItem(R.id.menuAddToFav).setIcon(R.drawable.ic_menu_delete);
			menu.findItem(R.id.menuAddToFav).setEnabled(true);
		} else if (currentPanel == null) {
			menu.findItem(R.id.menuAddToFav).setEnabled(false);
		} else {
			menu.findItem(R.id.menuAddToFav).setTitle(R.string.menuAddToFav);
			menu.findItem(R.id.menuAddToFav).setIcon(R.drawable.ic_menu_add);
			menu.findItem(R.id.menuAddToFav).setEnabled(true);
		}
		
		if (this.currentConnection != null && this.currentConnection.workWithFavorites) {
			menu.findItem(R.id.menuFavSwitch).setTitle(R.string.menuShowAll);
		} else {
			menu.findItem(R.id.menuFavSwitch).setTitle(R.string.menuShowFav);
		}
		
		if (this.panelsView.areLabelsShown()) {
			menu.findItem(R.id.menuShowHideLabels).setTitle(R.string.menuHideLabels);
		} else {
			menu.findItem(R.id.menuShowHideLabels).setTitle(R.string.menuShowLabels);
		}
		
		// Polling is restarted every time the menu is prepared.
		this.panelController.startPolling(true);
		return true;
	}

	/**
	 * Initializes network request processor and polling cycle.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {

		// The fullscreen flag is applied only in onCreate. A changed "systemBar" setting therefore
		// needs a fresh instance of the activity.
		if (settings.getBoolean("systemBar") != systemBarEnabled) {
			// recreate activity in order to apply the system bar setting
			Intent intent = getIntent();
			finish();
			startActivity(intent);
			super.onResume();
			return;
		}

		// The keyguard is disabled on every resume and re-enabled on every pause.
		this.keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("0");
		this.keyguardLock.disableKeyguard();
		
		super.onResume();
		
		// "denySleep" keeps the screen on and sets the controller's stop request; otherwise both
		// are cleared.
		if (settings.getBoolean("denySleep")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.panelController.setStopRequested(true);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.panelController.setStopRequested(false);
		}
		
		this.panelController.setIntervalMs(settings
				.getLong("refreshTime"));
		this.networkController.setUserName(settings
				.getString("userId"));

		// Requests left over from before the pause are dropped before polling restarts.
		this.networkController.restartWorker();

		// Resume and saved pause times are both in whole seconds. A resume at most 5 s after the
		// saved pause counts as recent, which lets needsPassword skip the prompt. Example: paused
		// at 1000, resumed at 1005 is recent; 1006 is not. Without restored state, pauseTimestamp
		// stays 0, so this stays false.
		long currentTimestamp = System.currentTimeMillis() / 1000;
		this.resumedRecently = false;
		if (currentTimestamp <= this.pauseTimestamp + 5) {
			this.resumedRecently = true;
		}

		this.orientationListener.start();
		this.connectionStore.reload();
		this.connectionsPresenter.refreshConnections();
		this.panelsView.resume();
		
		startConnection();
	}

	/**
	 * Saves timestamp of the class pause.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Stored in seconds, matching the comparison in onResume. The connection is identified by
		// its id, the same key findById uses.
		savedState.putLong("pauseTimestamp", System.currentTimeMillis() / 1000);
		if (this.currentConnection != null) {
			savedState.putLong("connectionId", this.currentConnection.id);
		}
	}

	
	/**
	 * Removes build up resources and disconnects from the server.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (this.keyguardLock != null) {
			this.keyguardLock.reenableKeyguard();
		}
		this.panelsView.pause();
		releaseResources();

		// Dialogs are dismissed and cleared on pause so none outlives the activity window.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		// Always cleared on pause, so onResume's startConnection takes the autoconnect branch and
		// reselects a connection from the intent id, the Wi-Fi name or the most recent one.
		this.currentConnection = null;

		WifiDiscovery.INSTANCE.stop();

		this.diagnosticsRunner.dismissDialogs();

	}

	/**
	 * Shared by onPause and onConnectionSelected. It stops polling, closes the store, resets the network
	 * client, cancels loading and stops the orientation listener.
	 */
	void releaseResources() {
		this.panelController.stop();
		this.connectionStore.close();
		this.networkController.reset();
		this.resourceManager.cancelLoading();

		this.orientationListener.stop();
	}

	/* OPERATION */

	void startConnection() {
		// connect either to last or selected HE
		boolean isConnectionPossible = connectionStore.isWiFiConnected() || !settings.getBoolean("wifiOnly");

		// Connecting is allowed on Wi-Fi, or on any network when "wifiOnly" is off.
		if (isConnectionPossible) {
			this.connectionStore.setStatusCode(1);
			if (this.currentConnection == null) {
				// try to autoconnect
				this.panelController.reset();
				this.panelsView.reset();
				this.panelController.start();

				// The id in the intent is consumed once. It is reset to -1 right after reading, so
				// a later start falls back to the most recent connection or to a Wi-Fi name match.
				long id = -1;
				try {
					id = getIntent().getLongExtra("connectionId", -1);
				} catch (Exception e) {
					// falls back to the most recent connection
				}
				getIntent().putExtra("connectionId", -1);
				if (id != -1 && this.connectionStore.findById(id) != null) {
					this.currentConnection = this.connectionStore.findById(id);
				} else {
					this.currentConnection = this.connectionStore.findMostRecent();
					
					// A single retry, so this waits at most 100 ms.
					String wifiName = getWifiSsid(1);
					if (wifiName != null && wifiName.length() > 0) {
						// Removes the double quotes around the SSID before matching it against
						// stored Wi-Fi names.
						if (wifiName.length() > 1 && wifiName.charAt(0) == '"' && wifiName.charAt(wifiName.length() - 1) == '"') {
							wifiName = wifiName.substring(1, wifiName.length() - 1);
						}
					
						Connection current = connectionStore.findLatestByWiFi(wifiName);
						if (current != null) {
							currentConnection = current;
						}
					}
				}

				if (this.currentConnection != null) {
					this.currentConnection.autoSelected = this.autoSelect;
					
					// The panel id comes from the address type. Type 0 becomes 1 when the connection
					// has a LAN address and 2 when it has none. Id 2 is the case needsPassword checks
					// with "askForPassword".
					this.connectionStore.setAddressType(this.currentConnection.addressType);
					if (this.connectionStore.getAddressType() == 0) {
						if (this.currentConnection.lanAddress.length() > 0) {
							this.connectionStore.setAddressType(1);
						} else {
							this.connectionStore.setAddressType(2);
						}
					}
					this.networkController.setProjectVersion(this.currentConnection.projectVersion);
					this.connectionsPresenter.addConnection(this.currentConnection);
				} else {
					this.networkController.resetProjectVersion();
					this.panelController.reset();
					this.panelsView.reset();
				}
				// With no connection while on Wi-Fi, discovery starts. With a connection, it is
				// opened. With neither, the connection list opens the first time, but after a
				// return from that list the activity finishes so the list does not reopen in a
				// loop.
				if (this.currentConnection == null && connectionStore.isWiFiConnected()) {
					showSearching();
				} else if (this.currentConnection != null) {
					this.connecting = true;
					this.showConnection();
				} else {
					if (!this.returnedToList) {
						showConnectionList();
					} else {
						finish();
					}
				}
			} else {
				// connect by simple resume
				this.panelController.start();
				if (needsPassword(currentConnection)) {
					showBadPassword();
				} else {
					this.panelsView.showPanel(null);
				}
			}

			// The no-network toast is shown in every branch above.
			if (this.connectionStore.isNetworkAvailable() == false) {
				Toast.makeText(this, R.string.toastNoNetwork,
					Toast.LENGTH_SHORT).show();
			}
		} else { // wiFiOnly is enabled and WiFi disabled
			Toast.makeText(this, R.string.toastWifiRequired,
				Toast.LENGTH_LONG).show();
			this.showConnectionList();
		}
	}

	/**
	 * Polls up to wait times, sleeping 100 ms between tries, on the calling thread. For example,
	 * wait = 100 can block for about 10 s.
	 */
	String getWifiSsid(int wait) {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String ssid = wifiManager.getConnectionInfo().getSSID();
		int attempts = wait;
		while (ssid == null && attempts > 0) {
			attempts--;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ssid = wifiManager.getConnectionInfo().getSSID();
		}
		
		// A leading double quote is taken to wrap the whole SSID, so "\"Home\"" becomes "Home".
		if (ssid != null && ssid.length() > 1 && ssid.charAt(0) == '"')
			ssid = ssid.substring(1, ssid.length() - 1);
		
		return ssid;
	}
	
	/**
	 * Returns true whenever a stored connection matches the Wi-Fi name. It switches immediately
	 * only if a connection is active; otherwise the id is only recorded for the next
	 * startConnection.
	 */
	boolean connectByName(String wifiName) {
		Connection current = connectionStore.findLatestByWiFi(wifiName);
		boolean connected = false;
		if (current != null) {
			connected = true;
			
			// current is not null, check if it was reconnected
			if (currentConnection != null) {
				onConnectionSelected(current);
				// The id is written again after onConnectionSelected, because the startConnection it
				// triggers resets the intent id to -1. This way the next startConnection picks the
				// same connection.
				getIntent().putExtra("connectionId", current.id);
			} else if (currentConnection == null) {
				getIntent().putExtra("connectionId", current.id);
			}
		}
		return connected;
	}
	
	/**
	 * Shows the connection name and continues with the known panel configuration or requests it
	 * from the server.
	 */
	final void showConnection() {
		TextView nameView = (TextView) findViewById(R.id.connectionName);
		if (nameView != null) {
			nameView.setText(this.currentConnection.label);
		}
		// A connection with a homer version and a project version above 0 reuses its stored configuration.
		// Otherwise the system status is requested first and handled in onSystemStatus. Requires
		// currentConnection to be non-null.
		boolean knownServer = this.currentConnection.homerVersion.length() != 0
				&& this.currentConnection.projectVersion > 0;
		
		if (knownServer) {
			this.serverStatus = new ApiResult(this.currentConnection.label,
					this.currentConnection.homerVersion, this.currentConnection.projectVersion,
					this.currentConnection, this.currentConnection.deviceUUID);
			connectionsPresenter.setConnectionName(this.serverStatus.getName());
			
			if (needsPassword(this.currentConnection)) {
				showBadPassword();
			} else {
				startDownload();
			}
		} else {
			this.networkController.requestSystemStatus(this, this.currentConnection);
		}
	}

	/**
	 * A password is needed when both password and sessionPassword are empty. It is also needed when
	 * "askForPassword" is set, the address type is 2 and the resume was not recent.
	 */
	private boolean needsPassword(Connection connection) {
		boolean missingCredentials = connection.password.length() <= 0
				&& connection.sessionPassword.length() <= 0;
		return missingCredentials
				|| (this.settings.getBoolean("askForPassword")
						&& this.connectionStore.getAddressType() == 2
						&& !this.resumedRecently);
	}

	/**
	 * A stale cache is downloaded with a progress dialog, and onDownloadComplete continues from
	 * there. Otherwise the pending region is taken over directly.
	 */
	private void submitPassword() {
		this.resumedRecently = false;
		this.connectionStore.setStatusCode(1);

		if (this.resourceManager.isCacheStale(this.currentConnection,
				this.serverStatus.getHomerVersion())) {
			showDownloadProgress();
		} else {
			this.currentConnection.homerVersion = this.serverStatus.getHomerVersion();
			this.startDownload();
		}
	}

	/**
	 * Prepares the resource cache for the current connection and makes it the active one.
	 */
	private void startDownload() {
		// autoSelect goes off once a connection is loaded. Later starts then copy false into the
		// connection's autoSelected.
		this.autoSelect = false;
		this.resourceManager.prepareCache(this.serverStatus.getHomerVersion());
		this.resourceManager.setVersion(this.serverStatus.getVersion());
		this.resourceManager.setConfigPrefix(this.serverStatus.getModel());
		this.connectionStore.setCurrent(this.currentConnection);
		this.soundLoader.loadSounds(this.resourceManager);
		// Posted to the UI thread because this method is also reached from network and download
		// callbacks.
		this.runOnUiThread(new RefreshTask(this));
	}

	/**
	 * Shows message that username/password is bad. Shows password dialog right after the message.
	 */
	private void showBadPassword() {
		Toast.makeText(this, R.string.badPassword, Toast.LENGTH_SHORT).show();
		CellEditDialogs.showPasswordDialog(this, this);
	}

	/**
	 * Displays "Discovering" message and starts discovery.
	 */
	final void showSearching() {
		this.showProgress(getString(R.string.searchingHomer));
	}

	/**
	 * Displays progress dialog with "Download progress" message. Sets up listener and starts
	 * download.
	 */
	final void showDownloadProgress() {
		progressDialog = new HiddenProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.downloadingResources));
		progressDialog.setCancelable(false);
		progressDialog.show();

		this.resourceManager.setListener(this);

		// start download
		this.resourceManager.load(this.currentConnection,
				this.serverStatus.getHomerVersion());
	}

	/**
	 * Displays progress dialog with given message.
	 * 
	 * @param message
	 *            The message
	 */
	private void showProgress(String message) {
		// No progress dialog or discovery is started while an alert is showing. Discovery is tied
		// to this dialog.
		if (alertDialog == null || !alertDialog.isShowing()) {
			progressDialog = new HiddenProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.setOnCancelListener(new ExitOnCancelListener(this));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// start WiFi discovery
			WifiDiscovery.INSTANCE.start(this, this, progressDialog);
		}
	}
	
	/**
	 * Toggle between showing Favorites and All, if there are panels.
	 */
	private void toggleFavorites() {
		if (this.currentConnection != null
				&& (currentConnection.workWithFavorites == true || this.panelController.hasShownItems())) {
			// workWithFavorites marks the favorites-only view. Switching is allowed when the filter is already
			// on (to turn it off) or when some panels are shown.
			boolean filtered = !this.currentConnection.workWithFavorites;
			this.panelController.setFiltered(filtered);
			this.panelsView.showPanel(null);
			Connection conn = this.connectionStore.getCurrent();
			conn.workWithFavorites = filtered;
			this.connectionStore.update(conn);
		} else {
			Toast.makeText(this, R.string.noFavPanels, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lets the user choose one of the given connections.
	 */
	final void showConnectionPicker(ArrayList list) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.selectWiHome));
		int size = list.size();
		String[] names = new String[size];
		for (int i = 0; i < size; i++) {
			names[i] = ((Connection) list.get(i)).label;
		}
		builder.setItems(names, new PickItemListener(this, list));
		builder.setOnCancelListener(new BackOnCancelListener(this));
		// Any previous alert is dismissed first, so alertDialog refers only to the dialog shown
		// last.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = builder.show();
	}

	/**
	 * Disables cloud mode of the current connection or starts connecting it to the cloud.
	 */
	final void openConnectionSettings() {
		// Branches are tried in order: an active cloud mode is turned off; with a profile and a
		// network, the cloud connect runs on its own thread; address type 1 with cloudState 0 opens server
		// configuration with "autoCloud".
		if (isCloudConnection()) {
			currentConnection.remoteAccessMode = ConnectionMode.DISABLED;
		} else if (currentConnection.proxy != null && connectionStore.isNetworkAvailable()) {
			CloudClient client = new CloudClient(this);
			runOnUiThread(new ShowConfigProgressRunnable(this));
			new Thread(new CloudLoginRunnable(this, client)).start();
		} else if (currentConnection.addressType == 1 && currentConnection.cloudState == 0) {
			Intent intent = new Intent(this, ServerConfigurationActivity.class);
			intent.putExtra("connectionId", currentConnection.id);
			intent.putExtra("autoCloud", true);
			startActivity(intent);
		} else {
			runOnUiThread(new NoConnectionRunnable(this));
		}
	}

	/**
	 * Displays "Reconnecting" message if WiFi is connected.
	 */
	final void showReconnecting() {
		if (connectionStore.isWiFiConnected()) {
			showProgress(getString(R.string.reconnectingHomer));
		}
	}
	
	public final void showSearchTimeout() {
		this.connectionStore.setStatusCode(2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.homerSearchTimeout);
		builder.setPositiveButton(R.string.ok, new OpenConnectionsListener(this));
		builder.setNegativeButton(R.string.tryAgain, new ResetClickListener(this));
		builder.setCancelable(false);
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = builder.show();
	}
	
	/**
	 * Displays error alert about failed download.
	 */
	public final void showDownloadError() {
		this.connectionStore.setStatusCode(2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.downloadError);
		builder.setPositiveButton(R.string.tryAgain, new RetryDownloadClickListener(this));
		builder.setNegativeButton(R.string.cancel, new DownloadErrorCancelListener(this));
		builder.show();
	}

	/**
	 * Displays error alert about failed reconnection.
	 */
	public final void showReconnectFailed() {
		this.connectionStore.setStatusCode(2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.reconnectingFailed);
		builder.setPositiveButton(R.string.ok, new OpenConnectionListListener(this));
		builder.setNegativeButton(R.string.tryAgain, new ResetOnClickListener(this));
		builder.show();
	}

	public void onStatusChanged(int statusCode) {
		connectionsPresenter.setStatusCode(statusCode);
		
		switch (statusCode) {
		case 16:
			// connecting makes status 16 open the password dialog once per connection attempt.
			if (connecting) {
				connecting = false;
				this.networkController.reset();
				
				connectTo(currentConnection, false);
			}
			break;
		default:
			// do nothing
			break;
		}
	}

	public void onProgress(int bytesRead, int bytesTotal) {
		if (progressDialog != null) {
			progressDialog.setMax(bytesTotal);
			progressDialog.setProgress(bytesRead);
		}
	}
	
	void connectTo(Connection connection, boolean askForCredentialsAfter) {
		CellEditDialogs.showPasswordDialog(this, new ConnectListener(this, connection, askForCredentialsAfter));
	}
	
	public void onPasswordCancelled() {
		this.connectionStore.setStatusCode(2);
		this.showConnectionList();
	}
	
	@Override
	public void onServerReached() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * progressDialog here is the one created in showDownloadProgress. The homer version is persisted
	 * before the cache is prepared.
	 */
	@Override
	public void onDownloadComplete() {
		this.currentConnection.homerVersion = this.serverStatus.getHomerVersion();
		this.connectionStore.update(this.currentConnection);
		progressDialog.dismiss();
		this.startDownload();
	}
	
	@Override
	public void onAddressTypeChanged(int addressType) {
		connectionsPresenter.setConnectionType(addressType);
	}
	
	@Override
	public void onDownloadFailed() {
		runOnUiThread(new HideProgressRunnable(this));
	}
	
	@Override
	public void onEvent(int type, Object... args) {
	}
	
	@Override
	public void onSystemStatus(ApiResult status) {
		// Device UUID, project version and proxy support are persisted before the password check, so the next
		// start can treat the panel as known.
		this.serverStatus = status;
		this.currentConnection.deviceUUID = this.serverStatus.getModel();
		this.currentConnection.projectVersion = status.getVersion();
		this.currentConnection.proxySupport = status.getConnection().proxySupport;
		this.connectionStore.update(this.currentConnection);
		
		this.connectionsPresenter.setConnectionName(status.getName());
		
		if (needsPassword(this.currentConnection)) {
			showBadPassword();
		} else {
			submitPassword();
		}
	}

	@Override
	public void onRequestFailed(ServerRequest event) {
		// Reference comparison, so events for another Connection object with the same data are
		// ignored.
		if (event.getConnection() == currentConnection && event.getType() == 32) {
			new ConnectionTimeoutHandler(this, (byte) 0).scheduleCheck(currentConnection);
		}
	}
	
	@Override
	public void onStatusTapped() {
		if (this.currentConnection != null && this.currentConnection.addressType != 1
				&& this.connectionStore.getStatusCode() != 4) {
			this.diagnosticsRunner.runDiagnostics(this.currentConnection);
		} else {
			this.panelsView.toggleLabels();
		}
	}

	@Override
	public void onConnectionSelected(Connection device) {
		// Reselecting the same object does nothing. A different device tears down the current
		// session and restarts through the intent id.
		if (this.currentConnection != device) {
			releaseResources();
			this.currentConnection = null;
			this.connectionStore.clearCurrent();
			getIntent().putExtra("connectionId", device.id);
			startConnection();
		}
	}
	
	@Override
	public void onPasswordEntered(String password) {
		this.currentConnection.sessionPassword = "";
		this.currentConnection.password = password;
		this.connectionStore.update(this.currentConnection);
		// An empty password does not connect; it only sets status code 16.
		if (password.length() > 0) {
			this.connecting = true;
			this.submitPassword();
		} else {
			this.connectionStore.setStatusCode(16);
		}
	}
	
	@Override
	public void onResults(ArrayList connections) {
		// While searchPending is set, results are matched by device UUID to restore the lost connection,
		// and its LAN address and Wi-Fi name are refreshed. Otherwise the results are applied on the UI
		// thread.
		if (searchPending) {
			if (currentConnection != null) {
				boolean foundConnection = false;
				for (Object entry : connections) {
					Connection item = (Connection) entry;
					if (item.deviceUUID.length() > 0 && item.deviceUUID.equals(currentConnection.deviceUUID)) {
						foundConnection = true;
						currentConnection.lanAddress = item.lanAddress;
						currentConnection.associatedWiFi = item.associatedWiFi;
						break;
					}
				}
				if (foundConnection) {
					panelController.start();
				} else {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					runOnUiThread(new ReconnectFailedRunnable(this));
				}
			}
		} else {
			runOnUiThread(new ApplyUpdatesRunnable(this, connections));
		}
	}

	@Override
	public void onProjectChanged() {
		// Skips the next poll and asks for the status again, which leads back through
		// onSystemStatus.
		this.panelController.skipNext();
		this.networkController.reset();
		this.networkController.requestSystemStatus(this, this.currentConnection);
	}

	@Override
	public void onPollingRequested() {
		this.panelController.startPolling(true);
	}

	@Override
	public void onConnectionLost() {
		// A device UUID is required because onResults matches the rediscovered device by it.
		if (connectionStore.isWiFiConnected() && currentConnection != null && currentConnection.deviceUUID.length() > 0) {
			searchPending = true;
			panelController.stop();
			runOnUiThread(new ReloadRunnable(this));
		}
	}

	@Override
	public void onNetworkChanged() {
		String ssid = getWifiSsid(100);
		if (ssid != null) {
			connectByName(ssid);
		}
	}
	
	/* Presenters */
	
	/**
	 * Displays Connection List activity.
	 */
	final void showConnectionList() {
		// The current id is kept in the intent before the connection is cleared, so the next
		// startConnection can reopen it. returnedToList makes a start without any connection
		// finish the activity.
		if (currentConnection != null) {
			getIntent().putExtra("connectionId", currentConnection.id);
		}
		startActivity(new Intent(this, ConnectionListActivity.class));
		currentConnection = null;
		returnedToList = true;
	}
	
	/**
	 * Returns if the current connection uses the cloud.
	 * 
	 * @return If current connection is in cloud mode.
	 */
	final boolean isCloudConnection() {
		// Requires currentConnection to be non-null.
		return currentConnection.proxy != null && currentConnection.remoteAccessMode == ConnectionMode.CLOUD;
	}

	/**
	 * Forgets the progress dialog its caller has just dismissed and stops the discovery tied to it.
	 */
	final void hideProgress() {
		this.progressDialog = null;
		WifiDiscovery.INSTANCE.stop();
	}

	/**
	 * Tears down the current session and forgets the current connection, so the next
	 * startConnection selects one again.
	 */
	final void resetConnections() {
		releaseResources();
		this.currentConnection = null;
		this.connectionStore.clearCurrent();
	}
}
