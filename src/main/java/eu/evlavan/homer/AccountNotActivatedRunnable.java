/*
 * Shows an error dialog saying the account is not activated, with OK to close it and a second
 * button that hands off to a listener able to resend the activation.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;

import com.miravel.wihome.R;

final class AccountNotActivatedRunnable implements Runnable {
	
	AccountNotActivatedRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}
	
	@Override
	public final void run() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(R.string.error);
		alertDialogBuilder.setMessage(R.string.accountNotActivated);
		alertDialogBuilder.setPositiveButton(R.string.ok, null);
		// The listener gets this runnable so it can reach the activity through its activity field.
		alertDialogBuilder.setNegativeButton(R.string.activationRepeat, new ActivationRepeatClickListener(this));
		// Kept in activity.dialog so the activity holds a handle to the shown dialog.
		activity.dialog = alertDialogBuilder.show();
    }
	
	final ServerCloudSettingActivity activity;
}
