/*
 * Provides a screen for entering a new LAN password twice for a stored connection. A list adapter
 * shows the rows, and clicks arrive in onClick, which opens a masked edit dialog for the new or
 * the repeated password. The dialog listeners receive the field's tag, and setPendingValue stores
 * a value and refreshes the list. Both values live in fields and survive recreation through the
 * saved instance state. The activity needs a valid connectionId extra and defaults to
 * RESULT_CANCELED.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miravel.wihome.R;

public class ServerLanPasswordChangeActivity extends Activity implements View.OnClickListener {

	private ConnectionStore database;
	private Connection connection;

	String newPassword = "";
	String repeatedPassword = "";

	AlertDialog passwordDialog = null;

	private LanPasswordChangeAdapter adapter;

	/**
	 * Type 2 sets the new password and type 3 the repeated one. Any other type changes nothing but
	 * still refreshes the list.
	 */
	protected final void setPendingValue(int attributeType, String value) {
		switch (attributeType) {
			case 2:
				newPassword = value;
				break;
			case 3:
				repeatedPassword = value;
				break;
		}
		adapter.notifyDataSetChanged();
	}

    /**
     * A null view is ignored; otherwise the keyboard attached to that view's window is closed.
     */
    protected final void hideKeyboard(View view) {
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		// Each clickable row's tag must be an Integer. Tags 2 and 3 open a password dialog, 4 only
		// shows an "unavailable" notice, and any other value does nothing.
		switch (((Integer) v.getTag()).intValue()) {

		case 2:
		case 3:
			int tag = ((Integer) v.getTag()).intValue();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			final View content = inflater.inflate(R.layout.editdialog, null);
			EditText edittext = (EditText) content.findViewById(R.id.dialoganswer);
			builder.setView(content);
			
			switch (tag) {
			case 2:
				builder.setTitle(R.string.passwordNew);
				edittext.setText(newPassword);
				// Below we make it select all on focus
				edittext.setSelectAllOnFocus(true);
				// Now we set the EditText so that we only accept text
				edittext.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			case 3:
				builder.setTitle(R.string.passwordRepeat);
				edittext.setText(repeatedPassword);
				// Below we make it select all on focus
				edittext.setSelectAllOnFocus(true);
				// Now we set the EditText so that we only accept text
				edittext.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			}

			// The Done key, OK and Cancel all get the dialog's view; the first two also get the
			// tag, so the typed value is applied to the field that was clicked.
			edittext.setOnEditorActionListener(new LanPasswordEditorListener(this, content, tag));
			builder.setPositiveButton(R.string.ok, new LanPasswordOkListener(this, content, tag));
			builder.setNegativeButton(R.string.cancel, new LanPasswordDismissListener(this, content));

			passwordDialog = builder.show();

			if (content != null) {
				InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

				// show keyboard
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				inputManager.showSoftInput(content, InputMethodManager.SHOW_FORCED);
			}

			break;

		case 4:
			Toast.makeText(this, getString(R.string.currentlyUnavailable), Toast.LENGTH_LONG).show();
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
		long id = intent.getLongExtra("connectionId", -1);
		// Without a connectionId extra, the default of -1 fails this check and the activity throws
		// instead of showing an empty screen.
		if (id < 0) {
			throw new RuntimeException(
					"Error in server configuration - no valid connection id");
		}
		this.connection = this.database.findById(id);
		// An id with no stored connection also throws.
		if (this.connection == null) {
			throw new RuntimeException(
					"Error in server configuration - no valid connection");
		}
		String label = this.connection.label;


		TextView header = (TextView) findViewById(R.id.serverConfigurationHeader);
		header.setText(label);
		ListView content = (ListView) findViewById(R.id.serverConfigurationItems);
		this.adapter = new LanPasswordChangeAdapter(this, this);
		content.setAdapter(this.adapter);
		// After recreation, values that were typed but not yet used come back from the bundle
		// written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.newPassword = savedInstanceState.getString("newPassword");
			this.repeatedPassword = savedInstanceState.getString("repeatedPassword");
		}
		// Default result, so leaving with Back reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read back in onCreate.
		savedInstanceState.putString("newPassword", this.newPassword);
		savedInstanceState.putString("repeatedPassword", this.repeatedPassword);
	}

}
