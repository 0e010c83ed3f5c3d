/*
 * Shows an error alert in the connection editor saying the server is not configured. As a
 * Runnable, it can be posted to the UI thread from other code.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;

import com.miravel.wihome.R;

final class ServerNotConfiguredDialogRunnable implements Runnable {
	final ConnectionEditActivity activity;

	ServerNotConfiguredDialogRunnable(ConnectionEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Builds a dialog, so this must run on the UI thread. Back only closes it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
		alert.setTitle(R.string.error);
		alert.setMessage(R.string.serverNotConfigured);
		alert.setPositiveButton(R.string.back, null);
		alert.show();
	}
}
