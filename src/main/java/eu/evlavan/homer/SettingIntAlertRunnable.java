/*
 * Builds and shows an alert from a title and a message resource on the settings activity. The
 * shown dialog is stored in activity.dialog, where other listeners can dismiss it. Run it on the
 * UI thread, since it creates and shows a dialog.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;

import com.miravel.wihome.R;

final class SettingIntAlertRunnable implements Runnable {

	SettingIntAlertRunnable(ServerCloudSettingActivity xiActivity, int xiTitle, int xiMessage) {
		activity = xiActivity;
		titleRes = xiTitle;
		messageRes = xiMessage;
	}

	@Override
	public final void run() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(titleRes);
		alertDialogBuilder.setMessage(messageRes);

		// Only the configurationDone message gets a button that sets RESULT_OK and closes the
		// activity. Other messages just close the alert.
		if (messageRes != R.string.configurationDone) {
			alertDialogBuilder.setNegativeButton(R.string.ok, null);
		}
		else {
			alertDialogBuilder.setNegativeButton(R.string.ok, new ConfigurationDoneClickListener(this));
		}
		// Storing the result lets SettingEmailEditorActionListener close this alert through
		// activity.dialog as well.
		activity.dialog = alertDialogBuilder.show();
	}//end run

	private final int titleRes;
	private final int messageRes;
	final ServerCloudSettingActivity activity;	
}
