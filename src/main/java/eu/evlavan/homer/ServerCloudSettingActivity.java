/*
 * Runs the cloud account screen for one stored connection, chosen by the "connectionId" extra.
 * List rows tagged 3 to 7 reach onClick, which edits the email and password in dialogs, starts
 * login or password reset on a worker thread, or opens account creation. login() calls the proxy
 * login, saves the credentials to the "proxy" preferences, and then registers or attaches the
 * connection; the outcome comes back through the RegistrationListener callbacks. Results may
 * arrive off the main thread, so every dialog, alert and list refresh is posted with
 * runOnUiThread. The email, password and registration flags are the state these steps share.
 */
package eu.evlavan.homer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miravel.wihome.R;

import eu.evlavan.homer.connection.CloudClient;
import eu.evlavan.homer.core.RegistrationListener;
import eu.evlavan.homer.util.EmailValidator;

import java.util.Vector;

public class ServerCloudSettingActivity extends Activity implements View.OnClickListener, RegistrationListener {

    /**
     * Account names offered as completions in the email dialog; loadAccountNames fills this in
     * onCreate, before any dialog can use it.
     */
    private String[] emailSuggestions;
    String email = "";
    String password = "";
    CloudSettingsAdapter adapter;
    AlertDialog dialog;
    boolean registered = false;
    /**
     * True once registered holds a known answer, either from showRegistrationState or restored
     * from saved state; while it is false, onCreate starts the registration check thread.
     */
    boolean hasRegistrationState = false;
    Connection connection;
    /**
     * Set only by the login and password reset clicks; onRegistrationFailed shows its alert only
     * when this is not null.
     */
    ProgressDialog progress;
    ConnectionStore store;
    CloudClient proxyClient;


    void showMessage(final int title, final int message) {
        runOnUiThread(new SettingIntAlertRunnable(this, title, message));
    }

    void showErrorMessage(final String title, final String message) {
        runOnUiThread(new SettingStringAlertRunnable(this, title, message));
    }

    /**
     * Collects device account names that contain "@", each once, in first-seen order; accounts
     * "a@x", "a@x" and "bob" give just ["a@x"]. Below Eclair the result is an empty array, so the
     * dialog adapter never gets null.
     */
    private void loadAccountNames() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            final AccountManager am = AccountManager.get(this);
            final Account accounts[] = am.getAccounts();
            final Vector<String> list = new Vector<String>();
            for (final Account account : accounts) {
                if (account.name.contains("@")) {
                    if (list.contains(account.name)) continue;
                    list.add(account.name);
                }
            }
            emailSuggestions = list.toArray(new String[list.size()]);
        }
        else {
            emailSuggestions = new String[0];
        }
    }

    private void showKeyboard(View dialogView) {
        if (dialogView != null) {
            InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The forced toggle followed by showSoftInput raises the soft keyboard as soon as the
            // dialog opens, without waiting for a tap on the field.
            imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            imgr.showSoftInput(dialogView, InputMethodManager.SHOW_FORCED);
        }
    }

    final void showConfigurationProgress() {
        runOnUiThread(new ShowProgressRunnable(this));
    }

    // Logs in to the proxy and, on success, stores the credentials and registers the connection
    final void login() {
        // proxyClient.login returns a result code directly, and 0 is the success branch; every UI
        // effect below goes through runOnUiThread, so this method can run off the main thread.
        final int result = proxyClient.login(email, password);
        // The login progress is closed before any outcome is handled, so a following alert or
        // configuration progress never stacks over it.
        dismissProgress();
        switch (result) {
            case 0: {
                // Credentials are committed before registration starts, so they stay stored even
                // if register or attach later fails.
                final SharedPreferences.Editor editor = getSharedPreferences("proxy", MODE_PRIVATE).edit();
                editor.putString("email", email);
                editor.putString("password", password);
                editor.putBoolean("activated", true);
                editor.commit();
                // Three outcomes follow: a device unknown to the proxy is registered; a known
                // device whose local connection has no proxy record is attached; otherwise the
                // existing record only takes the new credentials. The first two finish through the
                // listener callbacks.
                if (!proxyClient.isRegistered(connection.deviceUUID)) {
                    showConfigurationProgress();
                    proxyClient.register(connection);
                    break;
                }
                if (connection.proxy == null) {
                    showConfigurationProgress();
                    proxyClient.attach(connection);
                    break;
                }
                connection.proxy.login = email;
                connection.proxy.password = password;
                runOnUiThread(new ConfigurationDoneRunnable(this));
                break;
            }
            // Each known failure code has its own message; any other code, say 42, is shown
            // through unknownServerErrorWithError with 42 filled in.
            case 602:
                showMessage(R.string.error, R.string.invalidEmailOrPasswordMessage);
                break;
            case 605:
                showMessage(R.string.error, R.string.temporalyLocked);
                break;
            case 607:
                runOnUiThread(new AccountNotActivatedRunnable(this));
                break;
            case 1010:
                showMessage(R.string.error, R.string.configurationErrorNoServerFound);
                break;
            default: {
                final String message = getString(R.string.unknownServerErrorWithError, Integer.valueOf(result));
                showErrorMessage(getString(R.string.error), message);
                break;
            }
        }
    }

    final void onRegistrationChecked() {
        runOnUiThread(new SettingsRefreshRunnable(this));
    }

    // The registration check has answered: row 1 now shows registered or not yet registered.
    final void showRegistrationState() {
        hasRegistrationState = true;
        adapter.notifyDataSetChanged();
    }

    public final void dismissProgress() {
        runOnUiThread(new DismissSettingProgressRunnable(this));
    }

    @Override
    public final void onAccountCreated(final int event) {
        this.runOnUiThread(new AccountCreatedRunnable(this, event));
    }

    /**
     * Positions match the row tags used in onClick: 3 updates the email and 4 the password, and
     * any other position only refreshes the list.
     */
    protected final void setCredential(final int pos, final String value) {
        switch (pos) {
            case 3: {
                email = value;
                break;
            }
            case 4: {
                password = value;
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    protected final void hideKeyboard(final View dialogView) {
        if (dialogView != null) {
            final InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imgr.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
        }
    }

    @Override
    public final void onRegistered(final Connection conn) {
        // conn replaces the connection loaded in onCreate. Its proxy record gets the current
        // credentials before insertProxy, so the stored record carries them; nothing is stored
        // when it has no proxy.
        dismissProgress();
        runOnUiThread(new ServerRegisteredAlertRunnable(this));
        connection = conn;
        if (connection.proxy != null) {
            connection.proxy.login = email;
            connection.proxy.password = password;
            store.insertProxy(connection);
        }

    }

    @Override
    public final void onRegistrationFailed(final Connection connection, final int event) {
        // The error alert appears only if a progress dialog was created in this activity; the
        // proxy record of the failed connection is deleted either way.
        if (progress != null) {
            runOnUiThread(new RegistrationErrorRunnable(this, event));
        }
        store.deleteProxy(connection);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 1000 is the account creation screen opened from row 6. On success only the email
        // is reloaded from the "proxy" preferences; the password stays as typed.
        switch (requestCode) {
            case 1000: {
                if (resultCode == Activity.RESULT_OK) {
                    final SharedPreferences settings = getSharedPreferences("proxy", MODE_PRIVATE);
                    email = settings.getString("email", "");
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Each row view carries its position as an Integer tag; a view without one would throw on
        // this unboxing.
        final int position = (Integer) view.getTag();
        switch (position) {
            case 3: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                final LayoutInflater factory = LayoutInflater.from(this);
                final View dialogView = factory.inflate(R.layout.emaildialog, null);

                final AutoCompleteTextView edit = (AutoCompleteTextView) dialogView.findViewById(R.id.dialoganswer);
                // Completions come from emailSuggestions, so loadAccountNames must already have
                // run.
                edit.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emailSuggestions));

                builder.setView(dialogView);
                builder.setTitle(R.string.email);
                edit.setText(email);
                edit.setSelectAllOnFocus(true);
                edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

                edit.setOnEditorActionListener(new SettingEmailEditorActionListener(this, dialogView));

                builder.setPositiveButton(R.string.ok, new SettingEmailDialogClickListener(this, dialogView));
                builder.setNegativeButton(R.string.cancel, new SettingDismissClickListener(this, dialogView));
                dialog = builder.show();
                showKeyboard(dialogView);
                break;
            }
            case 4: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                final LayoutInflater factory = LayoutInflater.from(this);
                final View dialogView = factory.inflate(R.layout.editdialog, null);

                final EditText edit = (EditText) dialogView.findViewById(R.id.dialoganswer);

                builder.setView(dialogView);
                switch (position) {
                    case 4: {
                        builder.setTitle(R.string.password);
                        edit.setText(password);
                        edit.setSelectAllOnFocus(true);
                        edit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        break;
                    }
                }
                edit.setOnEditorActionListener(new IndexedValueEditorActionListener(this, dialogView, position));

                builder.setPositiveButton(R.string.ok, new IndexedValueDialogClickListener(this, dialogView, position));
                builder.setNegativeButton(R.string.cancel, new SettingButtonDismissListener(this, dialogView));
                dialog = builder.show();
                showKeyboard(dialogView);
                break;
            }
            case 5: {
                // Checks run in order: empty email, malformed email, empty password. The first
                // failure shows its message and no login starts.
                if (email.equals("")) {
                    showMessage(R.string.error, R.string.noEmailMessage);
                    return;
                }
                if (!EmailValidator.isValid(email)) {
                    showMessage(R.string.error, R.string.emailInvalidMessage);
                    return;
                }
                if (password.equals("")) {
                    showMessage(R.string.error, R.string.noPasswordMessage);
                    return;
                }
                // The progress cannot be cancelled, so the screen stays blocked until it is
                // dismissed.
                progress = new ProgressDialog(this);
                progress.setCancelable(false);
                progress.setMessage(getString(R.string.logging));
                progress.show();

                new Thread(new LoginRunnable(this)).start();
                break;
            }
            case 6: {
                final Intent intent = new Intent(this, ServerCloudCreateActivity.class);
                // The create screen gets the connection id and any credentials typed so far; its
                // result returns through onActivityResult with request 1000.
                intent.putExtra("connectionId", connection.id);
                intent.putExtra("email", email);
                intent.putExtra("password", password);
                startActivityForResult(intent, 1000);
                break;
            }
            case 7: {
                // Password reset needs only a non-empty email; its format is not checked here.
                if (email.equals("")) {
                    showMessage(R.string.error, R.string.noEmailMessage);
                    return;
                }
                progress = new ProgressDialog(this);
                progress.setCancelable(false);
                progress.setMessage(getString(R.string.passwordResetInProgress));
                progress.show();
                new Thread(new PasswordResetRunnable(this)).start();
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
        // A missing or negative id, or an id with no stored connection, ends the activity with an
        // exception instead of showing an empty screen.
        final long id = getIntent().getLongExtra("connectionId", -1);
        if (id < 0) {
            throw new RuntimeException("Error in server configuration - no valid connection id");
        }
        connection = store.findById(id);
        if (connection == null) {
            throw new RuntimeException("Error in server configuration - no valid connection");
        }

        SharedPreferences prefs = getSharedPreferences("proxy", MODE_PRIVATE);
        // The stored email prefills the form. The password is never read from preferences, so it
        // starts empty unless saved state restores it.
        email = prefs.getString("email", "");

        proxyClient = new CloudClient(this);
        proxyClient.setListener(this);
        final String header = connection.label;
        ((TextView) findViewById(R.id.serverConfigurationHeader)).setText(header);
        final ListView setting = (ListView) findViewById(R.id.serverConfigurationItems);
        adapter = new CloudSettingsAdapter(this, this);
        setting.setAdapter(adapter);

        loadAccountNames();

        // Saved state overrides the stored email and restores the typed password. The "registered"
        // key exists only when the state was known at save time, which avoids a second
        // registration check after recreation.
        if (savedInstanceState != null) {
            email = savedInstanceState.getString("email");
            password = savedInstanceState.getString("password");
            if (savedInstanceState.containsKey("registered")) {
                hasRegistrationState = true;
                registered = savedInstanceState.getBoolean("registered");
            }
        }

        // Cancelled is the default result, so leaving this screen early does not switch the
        // calling screen to cloud mode; that screen acts only on RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        if (hasRegistrationState == false) {
            Thread registrationCheckThread = new Thread(new LoadCloudSettingRunnable(this));
            registrationCheckThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so they do not outlive the activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("email", email);
        outState.putString("password", password);
        // registered is written only when known, which is what lets onCreate tell an unknown state
        // apart from false.
        if (hasRegistrationState) {
            outState.putBoolean("registered", registered);
        }
    }
}
