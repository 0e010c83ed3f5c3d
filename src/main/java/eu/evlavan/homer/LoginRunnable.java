/*
 * Lets login run on whatever thread or handler executes this runnable.
 */
package eu.evlavan.homer;

/**
 * Runnable wrapper that logs in to the cloud through the activity.
 */
final class LoginRunnable implements Runnable {
	
	LoginRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
	    activity.login();
    }

	final ServerCloudSettingActivity activity;
}
