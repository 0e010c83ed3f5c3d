/*
 * Closes the settings screen's progress dialog if one is showing and clears the field, so a later
 * call finds null and does nothing.
 */
package eu.evlavan.homer;

final class DismissSettingProgressRunnable implements Runnable {
	
	DismissSettingProgressRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
		if(activity.progress != null) {
			activity.progress.dismiss();
			activity.progress = null;
		}
    }

	final ServerCloudSettingActivity activity;
}
