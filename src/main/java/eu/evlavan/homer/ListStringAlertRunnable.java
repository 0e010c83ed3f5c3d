/*
 * Shows the same kind of alert as the resource-id variant, but takes the title and message as
 * ready strings; the dialog is stored in activity.dialog.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;

import com.miravel.wihome.R;

final class ListStringAlertRunnable implements Runnable {
	
	ListStringAlertRunnable(ServerCloudListActivity xiActivity, String xiTitle, String xiMessage) {
		activity = xiActivity;
		title = xiTitle;
		message = xiMessage;
	}
	
	@Override
	public final void run() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		// The null listener means OK only closes the dialog.
		alertDialogBuilder.setNegativeButton(R.string.ok, null);
		activity.dialog = alertDialogBuilder.show();
    }

    private final String title;
    private final String message;
	final ServerCloudListActivity activity;
}
