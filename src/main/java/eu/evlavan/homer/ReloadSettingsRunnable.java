package eu.evlavan.homer;

/**
 * Runnable wrapper that reloads the setting values into the activity.
 */
final class ReloadSettingsRunnable implements Runnable {
	
	ReloadSettingsRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
	    activity.login();
    }

	final ServerCloudSettingActivity activity;
}
