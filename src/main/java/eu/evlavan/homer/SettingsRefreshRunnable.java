/*
 * Refreshes the settings list, saves the activity's connection through its store, and updates the
 * shown registration state, in that order.
 */
package eu.evlavan.homer;

final class SettingsRefreshRunnable implements Runnable {
	
	SettingsRefreshRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
	    activity.adapter.notifyDataSetChanged();
	    activity.store.update(activity.connection);
	    activity.showRegistrationState();
    }

	final ServerCloudSettingActivity activity;
}
