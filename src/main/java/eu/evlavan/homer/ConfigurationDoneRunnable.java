/*
 * Shows the configuration-done message on the settings screen and marks its result as RESULT_OK,
 * without finishing the activity.
 */
package eu.evlavan.homer;

import android.app.Activity;

import com.miravel.wihome.R;

final class ConfigurationDoneRunnable implements Runnable {
	
	ConfigurationDoneRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
	public final void run() {
		activity.showMessage(R.string.configurationRemoteCloudName, R.string.configurationDone);
    	// The result only reaches the caller when this activity later finishes.
    	activity.setResult(Activity.RESULT_OK);	
    }

    final ServerCloudSettingActivity activity;
}
