/*
 * Shows a simple alert on the list screen built from string resource ids for the title and
 * message, and keeps the shown dialog in activity.dialog.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;

import com.miravel.wihome.R;

final class ListIntAlertRunnable implements Runnable {
	
	ListIntAlertRunnable(ServerCloudListActivity xiActivity, int xiTitle, int xiMessage) {
		activity = xiActivity;
		titleRes = xiTitle;
		messageRes = xiMessage;
	}
	
	@Override
	public final void run() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(titleRes);
		alertDialogBuilder.setMessage(messageRes);
		// OK sits in the negative slot with a null listener, so pressing it only dismisses the
		// dialog.
		alertDialogBuilder.setNegativeButton(R.string.ok, null);
		activity.dialog = alertDialogBuilder.show();
    }

    private final int titleRes;
    private final int messageRes;
	final ServerCloudListActivity activity;
}
