/*
 * Handles the outcome of saving a connection to the server and then to the local store. A failure
 * either reopens the password prompt or shows a connection error. On success the connection is
 * updated if a row with its device UUID exists, or inserted otherwise. The activity then finishes
 * and returns the stored connection's id as the connectionId extra; for an update, this waits
 * until the user confirms a dialog.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.miravel.wihome.R;

import eu.evlavan.homer.core.EventSink;

final class ConnectionSaveResultCallback implements EventSink {
	final ConnectionEditActivity activity;
	private final Connection connection;

	ConnectionSaveResultCallback(ConnectionEditActivity activity, Connection connection) {
		this.activity = activity;
		this.connection = connection;
	}

	@Override
	public final void onRequestFailed(ServerRequest request) {
		// A type-1 request that got a response body reopens the password dialog. Anything else shows a
		// generic connection error.
		if (request.getType() == 1 && request.getResponse() != null && request.getResponse().body != null) {
			this.activity.onBadPassword(this.connection);
		} else {
			this.activity.showServerNotConfigured();
		}
	}

	@Override
	public final void onEvent(int eventType, Object... args) {
		// Marks the result OK up front. The id is attached later, directly in the insert branch,
		// or by the dialog's OK listener in the update branch.
		this.activity.setResult(Activity.RESULT_OK);
		if(this.activity.store.hasDeviceUUID(this.connection.deviceUUID)) {
			this.activity.store.save(this.connection);
			this.activity.store.reload();

			// The connection is looked up again after the reload, so the id handed back comes from
			// the store and not from the in-memory connection.
			Connection saved = this.activity.store.findByDeviceUUID(this.connection.deviceUUID);

			AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);

			alert.setMessage(this.activity.getString(R.string.connectionUpdated, this.connection.label));
			alert.setPositiveButton(R.string.ok, new SavedConnectionOkListener(this, saved));
			// Not cancelable, so this path finishes the activity only through the OK button.
			alert.setCancelable(false);
			alert.show();
		} else {
			this.activity.store.insert(this.connection);
			this.activity.store.reload();

			Connection saved = this.activity.store.findByDeviceUUID(this.connection.deviceUUID);

			Intent data = new Intent();
			// id is handed back as the connectionId.
			data.putExtra("connectionId", saved.id);
			this.activity.setResult(Activity.RESULT_OK, data);
			this.activity.finish();
		}
	}

	@Override
	public final void onSystemStatus(ApiResult result) {
	}
}
