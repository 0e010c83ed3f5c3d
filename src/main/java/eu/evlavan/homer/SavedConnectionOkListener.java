/*
 * OK button of the "connection updated" dialog shown by ConnectionSaveResultCallback. It reaches
 * the edit activity through that callback and carries the connection looked up from the store
 * after saving.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class SavedConnectionOkListener implements DialogInterface.OnClickListener {
	final ConnectionSaveResultCallback parent;
	private final Connection connection;

	SavedConnectionOkListener(ConnectionSaveResultCallback parent, Connection connection) {
		this.parent = parent;
		this.connection = connection;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent data = new Intent();
		// Returns the stored copy's id as connectionId with RESULT_OK (-1), then closes the
		// activity.
		data.putExtra("connectionId", this.connection.id);
		this.parent.activity.setResult(Activity.RESULT_OK, data);
		this.parent.activity.finish();
	}
}
