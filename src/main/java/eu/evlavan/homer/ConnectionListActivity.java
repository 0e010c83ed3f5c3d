/*
 * Lists the stored connections and is the starting point for adding, discovering and opening them.
 * New connections come from the edit screen, either directly on a BlackBerry-like system or
 * through a mode dialog, or from a WiFi discovery run whose results arrive on onResults and are
 * posted to the UI thread. Opening a connection starts PanelsActivity with its id, after a
 * discovered one is looked up by device UUID. The store is reloaded on resume and whenever a child
 * activity returns, and onPause closes open dialogs and stops discovery.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.miravel.wihome.R;

import java.util.ArrayList;

import eu.evlavan.homer.discovery.WifiDiscovery;

public class ConnectionListActivity extends android.app.Activity implements eu.evlavan.homer.discovery.ResultsCallback {

    /**
     * Reloaded in onResume and onActivityResult, since other screens write to it.
     */
    eu.evlavan.homer.ConnectionStore store;

    ConnectionListAdapter adapter;

    android.app.ProgressDialog progressDialog;
    /**
     * The device chooser; showDeviceChooser and onPause dismiss it and clear the field.
     */
    android.app.AlertDialog dialog;

    ServerApiClient apiClient;

    /**
     * Set once in onCreate from the os.name property.
     */
    private boolean isBlackBerry;

    // -------------------------------------------------- [ Data model interaction ] ----

    // shows onscreen panels
    final void openPanels(Connection connection) {

        // lookup by uuid
        if (0 == connection.id) {
            // With id 0 the stored connection with the same device UUID is used instead, so the
            // intent carries its stored id.
            connection = store.findByDeviceUUID(connection.deviceUUID);
        }

        android.content.Intent intent = new android.content.Intent(this, eu.evlavan.homer.PanelsActivity.class);
        intent.putExtra("connectionId", connection.id);
        // CLEAR_TOP removes any activities above an existing PanelsActivity in the task before it
        // is reached.
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    void askForPassword(Connection connection) {
        CellEditDialogs.showPasswordDialog(this, new DiscoveredConnectionPasswordCallback(this, connection));
    }

    // rebuilds the list from the stored connections
    void refreshConnectionList() {
        ArrayList list = store.getConnections();
        // A new adapter is built each time rather than the old one being told its data changed.
        adapter = new ConnectionListAdapter(this, this, list);
        ((ListView) findViewById(R.id.connectionList2)).setAdapter(adapter);
    }

    public final void addConnection() {

        android.content.Intent intent;

        // On such systems the mode dialog is skipped and the edit screen opens empty, with no
        // result requested.
        if (isBlackBerry) {
            intent = new android.content.Intent(this, ConnectionEditActivity.class);
            startActivity(intent);
            return;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.addNewConnection);
        // AddConnectionDialogListener handles the entries of addNewServerModes by index.
        builder.setItems(R.array.addNewServerModes, new AddConnectionDialogListener(this));
        builder.show();

    }

    public final void showConnectionMenu(final Connection connection) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(connection.label);
        builder.setItems(R.array.connectionMenu, new ConnectionOptionsDialogListener(this, connection));

        builder.show();
    }


    // -------------------------------------------------- [ Discovery ] ----

    // searches the network for devices, showing the progress
    void startDiscovery() {
        // Discovery needs WiFi; otherwise only a notice is shown.
        if (store.isWiFiConnected()) {
            progressDialog = new HiddenProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.searchingHomer));
            // The bar runs from 0 to 100, and the dialog is handed to the discovery run below.
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            // Cancelling the progress dialog goes to ConnectionListCancelListener.
            progressDialog.setOnCancelListener(new ConnectionListCancelListener(this));
            progressDialog.show();
            // This activity is both context and results callback, so onResults receives what is
            // found.
            WifiDiscovery.INSTANCE.start(this, this, progressDialog);
        } else {
            runOnUiThread(new WifiUnavailableDialogRunnable(this));
        }
    }

    // lets the user pick one of the discovered devices
    void showDeviceChooser(ArrayList list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.selectWiHome));
        int size = list.size();
        String[] labels = new String[size];
        for (int i = 0; i < size; i++) {
            labels[i] = ((Connection) list.get(i)).label;
        }
        // Labels keep the list order, so the chosen index maps straight to a Connection.
        builder.setItems(labels, new ConnectionPickDialogListener(this, list));
        // An earlier chooser is closed first so only the newest list is showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = builder.show();
    }

    @Override
    public final void onResults(ArrayList results) {

        // runOnUiThread moves the chooser work onto the UI thread whichever thread delivers the
        // results.
        this.runOnUiThread(new DiscoveryResultRunnable(this, results));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloaded for every returning activity, whatever its result, so edits made there show up.
        store.reload();

        // Only request 1001 with RESULT_OK and an id in the data opens that connection's panels;
        // -1 means no id came back.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            long connectionId = data.getLongExtra("connectionId", -1);
            if (connectionId != -1) {
                Connection connection = store.findById(connectionId);
                openPanels(connection);
            }
        }
    }

    // -------------------------------------------------- [ Lifecycle ] ----

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Together with the next flag, the list keeps the screen on and turns it on when shown.
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);

        if (SettingsProvider.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                    LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.connections);

        // check if the environment might be blackberry
        String osname = System.getProperty("os.name").toLowerCase();
        // A system name containing blackberry or qnx makes addConnection skip the mode dialog.
        isBlackBerry = osname.contains("blackberry") || osname.contains("qnx");

        // connect to data store
        store = new ConnectionStore(this);

        apiClient = new ServerApiClient(this);
        apiClient.setConnectionStore(store);

        // display the version number and build
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The footer reads v followed by the version name, then the build number in
            // parentheses.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            TextView footer = (TextView) findViewById(R.id.footerText);
            footer.setText("v" + versionName + " (build " + versionCode + ")");
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // just ignore
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        // Discovery runs on a shared singleton, so it is stopped when the list leaves the
        // foreground.
        WifiDiscovery.INSTANCE.stop();
    }

    @Override
    public void onResume() {

        super.onResume();

        // reapply the current data store.
        // this is done anew on every 'resume', just in case something else might have changed the stored data
        store.reload();
        ListView lv = (ListView) findViewById(R.id.connectionList2);
        java.util.ArrayList<Connection> data = store.getConnections();

        // With no data the previous adapter stays on the list.
        if (data != null) {
            adapter = new eu.evlavan.homer.ConnectionListAdapter(this, this, data);
            lv.setAdapter(adapter);
        }
    }

}
