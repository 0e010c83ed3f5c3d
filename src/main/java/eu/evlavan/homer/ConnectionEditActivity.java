/*
 * Edits one stored connection or builds a new one, shown as a list of rows whose taps all arrive
 * in onClick, keyed by each row's tag position. Text and color rows open a dialog whose listeners
 * write back through setConnectionField, which updates the shared connection and refreshes the
 * adapter. Row 3 tests the connection with a system-status request whose answer lands in
 * onSystemStatus or onRequestFailed, and row 8 saves. An existing connection is updated in the
 * store at once, while a new one is first checked against the device through
 * ConnectionSaveCallback. onSaveInstanceState and onCreate carry the edited fields across
 * recreation under the same keys.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miravel.wihome.R;

import java.util.List;

/**
 * Also serves as the status sink for ServerApiClient requests, which is why the test row passes
 * this to requestSystemStatus.
 */
public class ConnectionEditActivity extends android.app.Activity implements View.OnClickListener, eu.evlavan.homer.core.EventSink {

    /**
     * Opened in onCreate and shared with apiClient, so requests and saves work on the same store
     * and its current connection.
     */
    eu.evlavan.homer.ConnectionStore store;
    /**
     * The one object every row edits; for an existing connection the edits stay here until the
     * save row passes it to store.update.
     */
    Connection connection;
    /**
     * Set in onCreate, from the intent or from saved state; it picks between the checked save and
     * the plain update in onClick.
     */
    private Boolean newConnection;
    private ConnectionEditAdapter adapter;
    ServerApiClient apiClient;
    /**
     * False only for a new connection whose password row has not been opened; on save such a
     * connection gets the fixed default.
     */
    private boolean passwordEdited;
    /**
     * Shared by the test and save rows; the save row reuses it while it is still showing, and
     * onPause dismisses it.
     */
    android.app.ProgressDialog progressDialog;

    /**
     * Holds the last edit dialog opened by onClick.
     */
    android.app.AlertDialog dialog = null;

    /**
     * Posting through runOnUiThread means the dialog is built on the UI thread even when this is
     * called from another thread.
     */
    void showNoServerFound() {
        this.runOnUiThread(new eu.evlavan.homer.NoServerFoundDialogRunnable(this));
    }

    /**
     * The position is the row tag that onClick uses. Positions 3 and 8 are actions and change no
     * field. The rows map to fields by these numbers, not by name: 0 is lanAddress, 2 is password, 5
     * is color (the color index), 6 is associatedWiFi and 7 is autoConnect.
     */
    void setConnectionField(int position, String value, int number)
    {
        switch (position)
        {
            case 0:
                connection.lanAddress = value;
                break;
            case 1:
                // A non-empty address switches the remote access mode to WAN, and an empty one switches it to
                // DISABLED. Editing this row therefore also changes the mode.
                connection.wanAddress = value;
                if (connection.wanAddress.length() > 0)
                    connection.remoteAccessMode = eu.evlavan.homer.types.ConnectionMode.WAN;
                else
                    connection.remoteAccessMode = eu.evlavan.homer.types.ConnectionMode.DISABLED;
                break;
            case 2:
                connection.password = value;
                break;
            case 4:
                connection.label = value;
                break;
            case 5:
                connection.color = number;
                break;
            case 6:
                connection.associatedWiFi = value;
                break;
            case 7:
                connection.autoConnect = number > 0;
                break;
        }
        // Runs for every position, including 3, 8 and unknown ones that change nothing, so the
        // list always redraws with the current values.
        adapter.notifyDataSetChanged();
    }

    // tells the user the password was rejected and asks for it again
    void onBadPassword(Connection connection) {
        // The toast comes first, then a fresh password dialog whose callback receives the same
        // connection.
        Toast.makeText(this, R.string.badPassword, Toast.LENGTH_SHORT).show();
        CellEditDialogs.showPasswordDialog(this, new ConnectionPasswordCallback(this, connection));
    }

    // lets the user pick one of the configured WiFi networks
    void chooseWifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
        // With WiFi off no list is built and only the toast below is shown.
        if (wifiManager.isWifiEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.selectWifi);
            List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
            // One name per configured network, filled in the same order, so a chosen index maps
            // straight back to its SSID.
            String[] names = new String[networks.size()];
            int index = 0;
            for (WifiConfiguration network : networks) {
                // strip the surrounding quotes from the SSID
                String ssid = network.SSID.length() > 0 && network.SSID.charAt(0) == '"'
                        && network.SSID.charAt(network.SSID.length() - 1) == '"'
                        ? network.SSID.substring(1, network.SSID.length() - 1) : network.SSID;
                // A stored SSID of Home wrapped in double quotes is listed as Home; a name without
                // a quote at both ends is kept as it is.
                names[index++] = ssid;
            }
            // ItemSelectListener gets the same array, so it can look up the picked name by index.
            builder.setItems(names, new ItemSelectListener(this, names));
            builder.show();
            return;
        }
        Toast.makeText(this, R.string.toastWifiNotEnabled, Toast.LENGTH_SHORT).show();
    }

    /**
     * The connection is made current before the password-checked request, which runs against the
     * store's current connection; the callback stores it.
     */
    void saveNewConnection(Connection connection) {
        store.setCurrent(connection);
        apiClient.requestAllPanels(new ConnectionSaveResultCallback(this, connection));
    }

    void showServerNotConfigured() {
        runOnUiThread(new ServerNotConfiguredDialogRunnable(this));
    }

    /**
     * EventSink events are ignored here; request results reach onSystemStatus and onRequestFailed
     * instead.
     */
    @Override
    public final void onEvent(int cmd, Object... data) {
    }

    // -------------------------------------------------- [ UI controls ] ----

    protected final void hideKeyboard(android.view.View view) {
        // A null view makes this a no-op.
        if (view != null) {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(
                    android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public final void onSystemStatus(ApiResult result) {
        // A null result only closes the progress dialog and leaves the connection untouched.
        if (null == result)
        {
            // just close the progress dialog
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        }
        else
        {
            // A label the user already typed is kept; only an empty one takes the name the device
            // reports.
            if (0 == connection.label.length())
                connection.label = result.getName();
            // The device UUID is always replaced by the one the device reports.
            connection.deviceUUID = result.getDeviceUuid();

            // use the currently connected WiFi network as the associated one
            if (1 == connection.addressType)
            {
                android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)getSystemService(android.content.Context.WIFI_SERVICE);
                android.net.wifi.WifiInfo wifi = wifiManager.getConnectionInfo();
                String ssid = wifi.getSSID();
                // A null SSID becomes empty, which skips the quote stripping and stores an empty
                // name.
                if (null == ssid) ssid = "";
                // When the SSID starts with a quote the first and last characters are dropped, so
                // a quoted Home becomes Home; a one-character SSID is kept.
                if (ssid.length() > 1 && ssid.charAt(0) == '"') ssid = ssid.substring(1, ssid.length() - 1);
                connection.associatedWiFi = ssid;
            }

            // Redraws so the filled-in label and WiFi name show in the list.
            adapter.notifyDataSetChanged();

            // remember to dismiss the progress dialog
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        }
    }

    @Override
    public final void onRequestFailed(ServerRequest request) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        // After the progress dialog is closed, a failed request is reported as no server found.
        showNoServerFound();
    }

    @Override
    public void onClick(View view)
    {
        // The builder and inflated view are made before the switch even though rows 3, 7 and 8
        // return without using them.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View v = LayoutInflater.from(this).inflate(R.layout.editdialog, null);

        EditText text = null;

        boolean showColor = false;
        // The tag is the row position, the same numbering setConnectionField uses.
        switch ((Integer)view.getTag())
        {
            // The answer comes back through onResult on success or onRequest on failure, and both close
            // this dialog.
            case 3:
                this.progressDialog = new android.app.ProgressDialog(this);
                this.progressDialog.setMessage(getString(R.string.connecting));
                this.progressDialog.show();
                // Passing this as the sink sends the answer to this activity's onSystemStatus or
                // onRequestFailed.
                apiClient.requestSystemStatus(this, connection);
                return;

            case 8: // save
                // A new connection is checked against the device first, while an existing one is
                // stored at once.
                if (newConnection) {

                    // If the password row was never opened, password gets a fixed default before
                    // the device is asked.
                    if (!passwordEdited) {
                        connection.password = "homer123";
                    }

                    // save refers to the same Connection object that the rows edit.
                    final Connection save = connection;
                    // A dialog still showing, for example from a test still running, is reused
                    // instead of stacking a second one.
                    if ((null == this.progressDialog) || !this.progressDialog.isShowing()) {
                        this.progressDialog = new android.app.ProgressDialog(this);
                        this.progressDialog.setMessage(getString(R.string.connecting));
                        this.progressDialog.show();
                    }

                    // A new connection is only checked here. ConnectionSaveCallback handles the
                    // answer, and ConnectionSaveResultCallback does the storing.
                    this.apiClient.requestSystemStatus(new ConnectionSaveCallback(this, save), save);
                    return;

                } else {

                    // this is regular editing mode, just save and finish
                    store.update(connection);

                    // RESULT_OK replaces the RESULT_CANCELED set in onCreate, telling the caller
                    // the edit was stored.
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                return;
            case 7: // auto connect
                // Toggles autoConnect: 0 when it is set now, 1 when it is not.
                setConnectionField((Integer) view.getTag(), null, connection.autoConnect ? 0 : 1);
                return;
            case 4: // connection name
                builder.setView(v);
                builder.setTitle(R.string.connectionName);
                text = (EditText) v.findViewById(R.id.dialoganswer);
                text.setText(connection.label);
                text.setSelectAllOnFocus(true);
                // Sentence capitalisation for the name; the address rows use URI input instead.
                text.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                break;
            case 5: // color
                // The color row has no text field; showColor turns the dialog into a single-choice
                // list below.
                showColor = true;
                builder.setTitle(R.string.connectionColor);
                break;
            case 0: // LAN address
                builder.setView(v);
                builder.setTitle(R.string.connectionLanAddress);
                text = (EditText) v.findViewById(R.id.dialoganswer);
                text.setText(connection.lanAddress);
                text.setSelectAllOnFocus(true);
                text.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case 2: // password
                builder.setView(v);
                builder.setTitle(R.string.connectionPassword);
                text = (EditText) v.findViewById(R.id.dialoganswer);
                text.setText(connection.password);
                text.setSelectAllOnFocus(true);
                text.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Opening the row counts as editing even if the dialog is then cancelled, so
                // saving a new connection no longer applies the default.
                passwordEdited = true;
                break;
            case 1: // WAN address
                builder.setView(v);
                builder.setTitle(R.string.connectionWanAddress);
                text = (EditText) v.findViewById(R.id.dialoganswer);
                text.setText(connection.wanAddress);
                text.setSelectAllOnFocus(true);
                text.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case 6: // WiFi
                builder.setView(v);
                builder.setTitle(R.string.connectionWiFi);
                text = (EditText) v.findViewById(R.id.dialoganswer);
                text.setText(connection.associatedWiFi);
                text.setSelectAllOnFocus(true);
                text.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                // The neutral button adds a choose option handled by ChooseWifiListener, which
                // gets the dialog view.
                builder.setNeutralButton(R.string.choose, new ChooseWifiListener(this, v));
                break;
            // Unknown tags open nothing.
            default:
                return;
        }

        if (showColor) {
            // One localised name per palette entry in palette order, so a list index is a color
            // index.
            String[] names = new String[ColorPalette.colorNames.length];
            for (int i = 0; i < ColorPalette.colorNames.length; ++i) {
                names[i] = getString(ColorPalette.colorNames[i]);
            }
            // The preselected entry is color, which holds the color index.
            v.setTag(connection.color);
            builder.setSingleChoiceItems(names, connection.color, new DialogTagListener(this, v));
        }
        else {
            // Text rows carry tag 0 on the dialog view.
            v.setTag(0);
        }

        if (null != text) {
            // when this happens, then the user is pressing 'return' on the text editor, and we should submit it..
            text.setOnEditorActionListener(new EditorActionSubmitListener(this, v, (Integer) view.getTag()));
        }

        // OK passes the dialog view and row position to DialogSubmitListener, the same pair the
        // editor action listener gets, so both ways of submitting match.
        builder.setPositiveButton(R.string.ok, new DialogSubmitListener(this, v, (Integer) view.getTag()));
        // Cancel goes only through KeyboardHideListener with the dialog view; no field is changed.
        builder.setNegativeButton(R.string.cancel, new KeyboardHideListener(this, v));

        // Kept so the dialog can be reached after it is shown.
        dialog = builder.show();

        // show the keyboard
        if (!showColor && null != v) {
            android.view.inputmethod.InputMethodManager mgr = (android.view.inputmethod.InputMethodManager)getSystemService(
                    android.content.Context.INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_FORCED, android.view.inputmethod.InputMethodManager.HIDE_IMPLICIT_ONLY);
            mgr.showSoftInput(v, android.view.inputmethod.InputMethodManager.SHOW_FORCED);
        }
    }


    // -------------------------------------------------- [ Lifecycle ] ----

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen follows the systemBar setting.
        if (SettingsProvider.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                    LayoutParams.FLAG_FULLSCREEN);
        }
        
        setContentView(R.layout.connection_edit);

        // connect to data store
        store = new ConnectionStore(this);

        // load existing server
        long id = getIntent().getLongExtra("connectionId", -1);
        if (id > -1) {
            this.connection = store.findById(id);
            TextView tv = (TextView) findViewById(R.id.connectionEditHeader);
            tv.setText(connection.label);
            newConnection = false;
            // An existing connection counts as password-edited from the start.
            passwordEdited = true;
        }
        else {
            this.connection = new Connection();
            // A new connection takes the palette index for the number of stored connections plus
            // one, through ColorPalette.wrapIndex; with three stored, wrapIndex(4) is used.
            connection.color = ColorPalette.wrapIndex(store.getConnections(). size() + 1);
            TextView tv = (TextView) findViewById(R.id.connectionEditHeader);
            tv.setText(R.string.addNewServerLabel);
            newConnection = true;
            passwordEdited = false;
        }

        // set up the list view
        ListView list = (ListView) findViewById(R.id.editItems);
        adapter = new ConnectionEditAdapter(this, this);
        list.setAdapter(adapter);

        // setup our api client
        apiClient = new ServerApiClient(this);
        // The client shares this store, which saveNewConnection relies on when it sets the current
        // connection.
        apiClient.setConnectionStore(store);

        // recover the state if we have been reclaimed by the os while not in foreground
        if (savedInstanceState != null) {
            
            // Saved values overwrite those just loaded or defaulted, so unsaved edits survive
            // recreation; the keys match onSaveInstanceState.
            connection.label = savedInstanceState.getString("connection.name");
            connection.lanAddress = savedInstanceState.getString("connection.lanAddress");
            connection.wanAddress = savedInstanceState.getString("connection.wanAddress");
            connection.deviceUUID = savedInstanceState.getString("connection.deviceUUID");
            connection.password = savedInstanceState.getString("connection.password");
            connection.color = savedInstanceState.getInt("connection.color");
            // Restored as well, so a recreated screen keeps the save path it had, whatever the
            // intent would give.
            newConnection = savedInstanceState.getBoolean("isNewConnection");
            connection.associatedWiFi = savedInstanceState.getString("connection.associatedWiFi");
            connection.autoConnect = savedInstanceState.getBoolean("connection.autoConnect");
            passwordEdited = savedInstanceState.getBoolean("passwordEdited");
        }

        // Leaving without saving reports RESULT_CANCELED; only the plain update path sets
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // libera o modal
        if ((null != this.progressDialog) && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // The label is stored under connection.name; every key is read back under the same name in
        // onCreate.
        outState.putString("connection.name", connection.label);
        outState.putString("connection.lanAddress", connection.lanAddress);
        outState.putString("connection.wanAddress", connection.wanAddress);
        outState.putString("connection.password", connection.password);
        outState.putString("connection.deviceUUID", connection.deviceUUID);
        outState.putInt("connection.color", connection.color);
        outState.putBoolean("isNewConnection", newConnection);
        outState.putString("connection.associatedWiFi", connection.associatedWiFi);
        outState.putBoolean("connection.autoConnect", connection.autoConnect);
        // Saved so a recreated new connection does not get the default password after its row was
        // opened.
        outState.putBoolean("passwordEdited", passwordEdited);
    }

}
