/*
 * Shows an error alert in the connection editor saying no server was found. As a Runnable, it can
 * be posted to the UI thread from other threads.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;

import com.miravel.wihome.R;

final class NoServerFoundDialogRunnable implements Runnable {
	final ConnectionEditActivity activity;

	NoServerFoundDialogRunnable(ConnectionEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Builds a dialog, so this must run on the UI thread. OK only closes it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
		alert.setTitle(R.string.error);
		alert.setMessage(R.string.configurationErrorNoServerFound);
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}
}
