/*
 * Opens a non-cancelable configuration progress dialog on the settings screen and stores it in
 * activity.progress, where the dismiss runnables later close and clear it.
 */
package eu.evlavan.homer;

import android.app.ProgressDialog;

import com.miravel.wihome.R;

final class ShowProgressRunnable implements Runnable {
	
	ShowProgressRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
		activity.progress = new ProgressDialog(activity);
		// Not cancelable, so the back key cannot close it while the work is running.
		activity.progress.setCancelable(false);
		activity.progress.setMessage(activity.getString(R.string.configurationInProgress));
		activity.progress.show();
    }

	final ServerCloudSettingActivity activity;
}
