/*
 * Provides a screen for editing a stored connection's name, LAN address, password, associated
 * Wi-Fi network and auto-connect flag. onCreate copies the stored values into pending fields,
 * which the list adapter shows and which survive recreation through the instance state. Clicking a
 * row either opens an edit dialog whose listeners get the row's tag, or toggles auto-connect. In
 * this class the store is written only by the save row, which copies every pending field onto the
 * connection, updates it and finishes with RESULT_OK.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miravel.wihome.R;

import java.util.List;

public class ServerLanSettingActivity extends Activity implements View.OnClickListener {
	private ConnectionStore database;
	private Connection connection;
	private LanSettingAdapter adapter;

	/**
	 * These pending values are edited on screen and can differ from the stored connection until
	 * the save row runs.
	 */
	String connectionName;
	String lanAddress;
	String password;
	String associatedWiFi;
	boolean autoConnect;

	/**
	 * Holds the edit dialog shown last, from either dialog branch of onClick; the Wi-Fi chooser is
	 * not kept here.
	 */
	AlertDialog dialog = null;

	/**
	 * Forces the soft keyboard open for the dialog just shown; a null view is ignored.
	 */
	private void showKeyboard(View view) {
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * If Wi-Fi is on, lists the device's configured networks by name. WifiChoiceListener gets the
	 * same names array, so a clicked position maps back to its name. With Wi-Fi off, only a toast
	 * is shown.
	 */
	static void showWifiChooser(ServerLanSettingActivity activity) {
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.selectWifi);
			List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
			String[] names = new String[networks.size()];
			int index = 0;
			for (WifiConfiguration network : networks) {
				// configured SSIDs are usually wrapped in quotes
				String ssid = network.SSID.length() > 0 && network.SSID.charAt(0) == '"'
						&& network.SSID.charAt(network.SSID.length() - 1) == '"'
						? network.SSID.substring(1, network.SSID.length() - 1) : network.SSID;
				// A name quoted at both ends has lost its quotes by here; for example, a stored
				// SSID of "HomeNet" including its quotes becomes HomeNet, and any other name is
				// kept as it is.
				names[index] = ssid;
				index++;
			}
			builder.setItems(names, new WifiChoiceListener(activity, names));
			builder.show();
			return;
		}
		Toast.makeText(activity, R.string.toastWifiNotEnabled, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Routes a typed value to its pending field: 999 is the name, 1 the LAN address, 2 the
	 * password and 3 the Wi-Fi network. The list refreshes for every type, including unknown ones.
	 */
	protected final void setPendingValue(int attributeType, String value) {
		switch (attributeType) {
			case 999:
				// An empty name is refused with a toast, and the previous name stays.
				if (value.length() > 0) {
					this.connectionName = value;
				} else {
					Toast.makeText(this, R.string.toastInvalidName, Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				this.lanAddress = value;
				break;
			case 2:
				this.password = value;
				break;
			case 3:
				this.associatedWiFi = value;
				break;
		}
		adapter.notifyDataSetChanged();
	}

	protected final void hideKeyboard(View view) {
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		// Row tags must be Integers. Tag 3 opens the Wi-Fi dialog; 999, 1 and 2 open a text
		// dialog; 4 toggles auto-connect; 5 saves; any other value does nothing.
		switch (((Integer) v.getTag()).intValue()) {
			case 3:
				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				LayoutInflater inflater3 = LayoutInflater.from(this);
				View dialogView3 = inflater3.inflate(R.layout.editdialog, null);
				EditText editText3 = (EditText) dialogView3.findViewById(R.id.dialoganswer);
				builder3.setView(dialogView3);
				builder3.setTitle(R.string.connectionWiFi);
				editText3.setText(associatedWiFi);
				editText3.setSelectAllOnFocus(true);
				editText3.setInputType(InputType.TYPE_CLASS_TEXT);
				editText3.setOnEditorActionListener(new LanSettingEditorListener(this, dialogView3));
				builder3.setPositiveButton(R.string.ok, new LanSettingOkListener(this, dialogView3));
				builder3.setNegativeButton(R.string.cancel, new LanSettingDismissListener(this, dialogView3));
				// The neutral button lets the user pick from the configured networks instead of
				// typing a name.
				builder3.setNeutralButton(R.string.choose, new ShowWifiChooserListener(this, dialogView3));
				dialog = builder3.show();
				showKeyboard(dialogView3);
				break;
			case 999:
			case 1:
			case 2:
				// One dialog serves three fields. Only the title, starting text and input type
				// change with the tag, and the tag also goes to the listeners so the value lands
				// in the right field.
				int tag = ((Integer) v.getTag());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				final View dialogView = inflater.inflate(R.layout.editdialog, null);
				EditText editText = (EditText) dialogView.findViewById(R.id.dialoganswer);
				builder.setView(dialogView);

				switch (tag) {
					case 999:
						builder.setTitle(R.string.connectionName);
						editText.setText(connectionName);
						// Below we make it select all on focus
						editText.setSelectAllOnFocus(true);
						// Now we set the EditText so that we only accept text
						editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						break;
					case 1:
						builder.setTitle(R.string.connectionLanAddress);
						editText.setText(lanAddress);
						// Below we make it select all on focus
						editText.setSelectAllOnFocus(true);
						// Now we set the EditText so that we only accept text
						editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
						break;
					case 2:
						builder.setTitle(R.string.password);
						editText.setText(password);
						// Below we make it select all on focus
						editText.setSelectAllOnFocus(true);
						// Now we set the EditText so that we only accept text
						editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
						break;
				}

				editText.setOnEditorActionListener(new ServerEditorActionListener(this, dialogView, tag));
				builder.setPositiveButton(R.string.ok, new ServerEditDialogListener(this, dialogView, tag));
				builder.setNegativeButton(R.string.cancel, new ServerDismissDialogListener(this, dialogView));
				dialog = builder.show();
				showKeyboard(dialogView);

				break;
			case 4:
				// autoconnect
				this.autoConnect = !(this.autoConnect);
				// The refreshed list shows the flipped flag; the stored connection is not changed
				// until the save row runs.
				this.adapter.notifyDataSetChanged();
				break;

			// Every pending value is copied, changed or not, then the connection is persisted,
			// RESULT_OK is reported and the activity closes.
			case 5:
				// Fields are stored as follows: the password goes to password, the Wi-Fi to associatedWiFi
				// and auto-connect to autoConnect. onCreate reads them back the same way.
				connection.label = connectionName;
				connection.lanAddress = lanAddress;
				connection.password = password;
				connection.associatedWiFi = associatedWiFi;
				connection.autoConnect = autoConnect;
				this.database.update(connection);
				setResult(RESULT_OK);
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsProvider settings = SettingsProvider.getInstance(this);
		if (settings.getBoolean("systemBar")) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		this.setContentView(R.layout.server_configuration);
		database = new ConnectionStore(this);

		Intent intent = getIntent();
		// A missing connectionId extra defaults to -1 and makes the activity throw.
		long id = intent.getLongExtra("connectionId", -1);
		if (id < 0) {
			throw new RuntimeException(
					"Error in server configuration - no valid connection id");
		}
		this.connection = this.database.findById(id);
		if (this.connection == null) {
			throw new RuntimeException(
					"Error in server configuration - no valid connection");
		}

		// Pending fields start as the stored values, so a field the user never touches is saved
		// unchanged.
		this.connectionName = this.connection.label;
		this.lanAddress = this.connection.lanAddress;
		this.password = this.connection.password;
		this.associatedWiFi = this.connection.associatedWiFi;
		this.autoConnect = this.connection.autoConnect;

		// The header shows the stored label, not the pending name.
		String label = this.connection.label;


		TextView header = (TextView) findViewById(R.id.serverConfigurationHeader);
		header.setText(label);
		ListView content = (ListView) findViewById(R.id.serverConfigurationItems);
		this.adapter = new LanSettingAdapter(this, this);
		content.setAdapter(this.adapter);
		// On recreation the bundle overrides the stored values, which keeps edits that were not
		// yet saved.
		if (savedInstanceState != null) {
			this.connectionName = savedInstanceState.getString("connectionName");
			this.lanAddress = savedInstanceState.getString("lanAddress");
			this.password = savedInstanceState.getString("password");
			this.associatedWiFi = savedInstanceState.getString("associatedWiFi");
			this.autoConnect = savedInstanceState.getBoolean("autoConnect");
		}
		// Default result, so Back or any exit without saving reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreate; the state is written before super is
		// called.
		outState.putString("connectionName", this.connectionName);
		outState.putString("lanAddress", this.lanAddress);
		outState.putString("password", this.password);
		outState.putString("associatedWiFi", this.associatedWiFi);
		outState.putBoolean("autoConnect", this.autoConnect);
		super.onSaveInstanceState(outState);
	}

}
