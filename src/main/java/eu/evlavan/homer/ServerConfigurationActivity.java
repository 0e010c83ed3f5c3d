/*
 * Edits one stored connection, chosen by the "connectionId" extra: its name, color, LAN settings,
 * remote access mode and WAN address, with each change written back through ConnectionStore.
 * Remote access is held in remoteAccessMode. Choosing cloud first needs a connected WiFi network
 * and a reachable server, then opens ServerCloudSettingActivity; only an OK result from that
 * screen switches the mode to CLOUD and saves it. WAN and disabled are applied at once. Child
 * screens write through their own stores, so onActivityResult reloads the connection before
 * acting, and the mode survives recreation through saved state.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miravel.wihome.R;

import eu.evlavan.homer.connection.CloudClient;
import eu.evlavan.homer.core.EventSink;
import eu.evlavan.homer.types.ConnectionMode;

public class ServerConfigurationActivity extends Activity implements View.OnClickListener, EventSink {
    ConfigurationAdapter adapter;
    AlertDialog dialog;
    ProgressDialog progress;
    ConnectionStore store;
    Connection connection;
    /**
     * The mode the list shows; saveConnection is the only place that copies it into the
     * connection.
     */
    ConnectionMode remoteAccessMode = ConnectionMode.DISABLED;
    /**
     * Set in onCreate from the os.name property; when true, row 6 offers no cloud choice.
     */
    boolean blackBerryOs;

    private void checkLanConnection() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a connected WiFi network counts; with any other network, showLanError runs.
        final NetworkInfo ninfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean networkingOk = connectivityManager != null && ninfo != null && ninfo.isConnected();
        if (networkingOk == false)
            showLanError();
        else {
            // If a proxy record already exists, the link is tested through the cloud client on a
            // new thread. Otherwise a system status request runs with this activity as its sink,
            // and onSystemStatus or onRequestFailed answers it.
            if (connection.proxy != null) {
                final CloudClient cloudClient = new CloudClient(this);
                runOnUiThread(new ShowTestingRunnable(this));
                new Thread(new TestConnectionRunnable(this, cloudClient)).start();
            } else {
                progress = new ProgressDialog(this);
                progress.setCancelable(false);
                progress.setMessage(getString(R.string.configurationChecking));
                progress.show();
                final ServerApiClient serverApiClient = new ServerApiClient(this);
                serverApiClient.setConnectionStore(store);
                serverApiClient.requestSystemStatus(this, connection);
            }
        }
    }

    /**
     * Position 1 opens a text field for the name, 2 opens a single-choice color list, and any
     * other position shows nothing.
     */
    private void showEditDialog(final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.editdialog, null);

        boolean colorPicker = false;
        EditText edit = null;

        switch (position) {
            case 1: {
                builder.setView(textEntryView);
                builder.setTitle(R.string.connectionName);
                edit = (EditText) textEntryView.findViewById(R.id.dialoganswer);
                edit.setText(connection.label);
                edit.setSelectAllOnFocus(true);
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            }
            case 2: {
                colorPicker = true;
                builder.setTitle(R.string.connectionColor);
                break;
            }
            default: {
                return;
            }
        }
        if (colorPicker) {
            final String[] items = new String[ColorPalette.colorNames.length];
            for (int i = 0; i < ColorPalette.colorNames.length; ++i) {
                items[i] = getString(ColorPalette.colorNames[i]);
            }
            // The dialog view's tag starts at the current color index for the picker, or 0 for the
            // name; the listeners receive this view together with its tag.
            textEntryView.setTag(connection.color);
            builder.setSingleChoiceItems(items, connection.color, new ColorChoiceListener(this, textEntryView));
        } else {
            textEntryView.setTag(0);
        }
        if (edit != null) {
            edit.setOnEditorActionListener(new NameEditorActionListener(this, textEntryView, position));
        }
        builder.setPositiveButton(R.string.ok, new NamePositiveListener(this, textEntryView, position));
        builder.setNegativeButton(R.string.cancel, new NameNegativeListener(this, textEntryView));
        dialog = builder.show();
        // The color list has no text field, so no keyboard is raised for it.
        if (colorPicker == false) {
            showKeyboard(textEntryView);
        }
    }

    // Applies the value entered in the name or color dialog and saves the connection
    final void applyEdit(final int position, final String value, final int color) {
        // An empty name only shows a toast and keeps the old label, yet the connection is still
        // saved and the header and list are refreshed.
        switch (position) {
            case 1:
                if (value.length() > 0) {
                    connection.label = value;
                    break;
                }
                Toast.makeText(this, R.string.toastInvalidName, Toast.LENGTH_LONG).show();
                break;
            case 2:
                connection.color = color;
                break;
        }
        store.update(connection);
        setHeader(connection.label);
        adapter.notifyDataSetChanged();
    }

    private void setHeader(final String label) {
        ((TextView) findViewById(R.id.serverConfigurationHeader)).setText(label);
    }

    final void enableCloudMode() {
        remoteAccessMode = ConnectionMode.CLOUD;
        adapter.notifyDataSetChanged();
        saveConnection();
    }

    private void showKeyboard(final View dialogView) {
        if (dialogView != null) {
            final InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            imgr.showSoftInput(dialogView, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * CLOUD does not change the mode here. It opens ServerCloudSettingActivity with request 1001,
     * and the mode becomes CLOUD only when that screen returns RESULT_OK. Any value other than
     * CLOUD or WAN disables remote access and saves at once.
     */
    private void applyRemoteMode(final ConnectionMode value) {
        switch (value) {
            case CLOUD: {
                final Intent intent = new Intent(this, ServerCloudSettingActivity.class);
                intent.putExtra("connectionId", connection.id);
                startActivityForResult(intent, 1001);
                break;
            }
            case WAN:
                enableWanMode();
                break;
            default:
                remoteAccessMode = ConnectionMode.DISABLED;
                adapter.notifyDataSetChanged();
                saveConnection();
                break;
        }
    }

    /**
     * Reached from applyRemoteMode and from a request 1000 result; the WAN address itself is
     * edited separately in row 7.
     */
    final void enableWanMode() {
        remoteAccessMode = ConnectionMode.WAN;
        adapter.notifyDataSetChanged();
        saveConnection();
    }

    /**
     * The mode reaches the connection only here, just before the store update.
     */
    private void saveConnection() {
        connection.remoteAccessMode = remoteAccessMode;
        store.update(connection);
    }

    /**
     * Works with no dialog open and always clears the field, so a later call does not dismiss a
     * dialog that is already gone.
     */
    private void dismissProgress() {
        if (progress != null)
            progress.dismiss();
        progress = null;
    }

    void showLanError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connectionTestFailedTitle);
        builder.setMessage(R.string.configurationNoLanConnectionError);
        builder.setPositiveButton(R.string.ok, null);
        dialog = builder.show();
    }

    @Override
    public final void onEvent(final int eventId, final Object ... params) {
    }

    protected final void hideKeyboard(final View dialogView) {
        if (dialogView != null) {
            final InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imgr.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
        }
    }

    /**
     * A cloud press goes through checkLanConnection first, WAN is applied directly, and any other
     * value becomes DISABLED.
     */
    protected final void setConnectionMode(final ConnectionMode pressedValue) {
        ConnectionMode mode = ConnectionMode.DISABLED;
        switch (pressedValue) {
            case CLOUD:
                checkLanConnection();
                return;
            case WAN:
                mode = ConnectionMode.WAN;
                break;
        }
        applyRemoteMode(mode);
    }

    @Override
    public final void onSystemStatus(final ApiResult result) {
        dismissProgress();
        // The result's connection replaces the current one. Only address type 1 continues to the
        // cloud settings screen; any other type shows the LAN error.
        connection = result.getConnection();
        if (connection.addressType == 1)
            applyRemoteMode(ConnectionMode.CLOUD);
        else
            showLanError();
    }

    @Override
    public final void onRequestFailed(final ServerRequest request) {
        // A failed status request closes the checking progress and reports that no server was
        // found; the mode stays unchanged.
        dismissProgress();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connectionTestFailedTitle);
        builder.setMessage(R.string.configurationErrorNoServerFound);
        builder.setPositiveButton(R.string.ok, null);
        dialog = builder.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The child screen saves through its own ConnectionStore, so this store is reloaded and
        // the connection fetched again before any mode change is saved over it.
        store.reload();
        connection = store.findById(connection.id);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 1001 is the cloud settings screen. 1002 is the LAN settings screen opened from
                // row 4, whose label change is shown in the header.
                case 1001:
                    enableCloudMode();
                    break;
                case 1000:
                    enableWanMode();
                    break;
                case 1002:
                    store.reload();
                    connection = store.findById(connection.id);
                    setHeader(connection.label);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
        // When started with "autoCloud", this screen closes after any child result, OK or not.
        final boolean autoCloud = getIntent().getBooleanExtra("autoCloud", false);
        if (autoCloud)
            finish();
    }

    @Override
    public void onClick(final View view) {
        final int position = (Integer) view.getTag();
        switch (position) {
            case 1:
            case 2: {
                showEditDialog(position);
                break;
            }
            case 4: {
                final Intent intent = new Intent(this, ServerLanSettingActivity.class);
                intent.putExtra("connectionId", connection.id);
                startActivityForResult(intent, 1002);
                break;
            }
            case 6: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.configurationRemoteAccessListTitle);
                // Array entries are used by index: entry 0 is offered when the mode is not
                // DISABLED, 1 when it is not CLOUD and 2 when it is not WAN, so the current mode
                // is never listed. For a WAN connection with proxy support, the choices are
                // entries 0 and 1.
                final String[] list = getResources().getStringArray(R.array.configurationRemoteAccessList);
                final String[] validModes;
                if (!blackBerryOs && connection.proxySupport) {
                    if (connection.proxy == null) {
                        // Without a proxy record, the cloud entry shows the register-with-cloud
                        // text instead.
                        list[1] = getString(R.string.configurationRegisterWithCloud);
                    }
                    validModes = new String[2];
                    switch (connection.remoteAccessMode) {
                        case DISABLED:
                            validModes[0] = list[1];
                            validModes[1] = list[2];
                            break;
                        case CLOUD:
                            validModes[0] = list[0];
                            validModes[1] = list[2];
                            break;
                        case WAN:
                            validModes[0] = list[0];
                            validModes[1] = list[1];
                            break;
                    }

                } else {
                    // On BlackBerry or without proxy support only one choice remains: entry 2 from
                    // DISABLED, entry 0 from either remote mode.
                    validModes = new String[1];
                    switch (connection.remoteAccessMode) {
                        case DISABLED:
                            validModes[0] = list[2];
                            break;
                        case CLOUD:
                            validModes[0] = list[0];
                            break;
                        case WAN:
                            validModes[0] = list[0];
                            break;
                    }
                }

                builder.setItems(validModes, new AccessItemListener(this));
                dialog = builder.show();

                break;
            }
            case 7: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                final LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.editdialog, null);

                final EditText edit = (EditText) textEntryView.findViewById(R.id.dialoganswer);

                builder.setView(textEntryView);
                builder.setTitle(R.string.connectionWanAddress);
                edit.setText(connection.wanAddress);
                edit.setSelectAllOnFocus(true);
                // The URI variation asks for a keyboard suited to addresses.
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

                edit.setOnEditorActionListener(new AddressEditorActionListener(this, textEntryView));

                builder.setPositiveButton(R.string.ok, new AddressPositiveListener(this, textEntryView));
                builder.setNegativeButton(R.string.cancel, new AddressNegativeListener(this, textEntryView));
                dialog = builder.show();
                showKeyboard(textEntryView);
                break;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SettingsProvider settings = SettingsProvider.getInstance(this);
        final boolean fullscreen = settings.getBoolean("systemBar");
        if (fullscreen) {
            final Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.server_configuration);
        store = new ConnectionStore(this);
        final long id = getIntent().getLongExtra("connectionId", -1);
        // A missing or negative id, or an id with no stored connection, ends the activity with an
        // exception.
        if (id < 0) {
            throw new RuntimeException("Error in server configuration - no valid connection id");
        }
        connection = store.findById(id);
        if (connection == null) {
            throw new RuntimeException("Error in server configuration - no valid connection");
        }
        setHeader(connection.label);
        remoteAccessMode = connection.remoteAccessMode;
        if (savedInstanceState != null) {
            // Saved state wins over the stored mode; it is kept as the int from getValue and
            // turned back with fromValue.
            remoteAccessMode = ConnectionMode.fromValue(savedInstanceState.getInt("remoteAccessMode"));
        }
        final ListView setting = (ListView) findViewById(R.id.serverConfigurationItems);
        adapter = new ConfigurationAdapter(this, this);
        setting.setAdapter(adapter);
        // The autoCloud extra goes straight to the cloud settings screen, skipping the WiFi and
        // server checks that a cloud press would run.
        if (getIntent().hasExtra("autoCloud") && getIntent().getBooleanExtra("autoCloud", false))
            applyRemoteMode(ConnectionMode.CLOUD);

        // os.name is lowercased so the match ignores case; setting this after the autoCloud step
        // does no harm because only row 6 reads it.
        final String prop = System.getProperty("os.name").toLowerCase();
        blackBerryOs = prop.contains("blackberry") || prop.contains("qnx");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so they do not outlive the activity's window.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
            progress = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the mode is saved here; name, color and address changes are already in the store.
        outState.putInt("remoteAccessMode", remoteAccessMode.getValue());
    }
}
