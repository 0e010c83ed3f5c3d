/*
 * Shows a dialog titled with the connection's label saying the server is registered. Its OK button
 * hands over to a listener that closes the settings screen with RESULT_OK.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;

import com.miravel.wihome.R;

final class ServerRegisteredAlertRunnable implements Runnable {
	
	ServerRegisteredAlertRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
	public final void run() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.connection.label);
		alertDialogBuilder.setMessage(R.string.serverRegistered);
		alertDialogBuilder.setPositiveButton(R.string.ok, new ServerRegisteredClickListener(this));
		// Kept in activity.dialog as the screen's current dialog.
		activity.dialog = alertDialogBuilder.show();
    }
	
	final ServerCloudSettingActivity activity;
}
