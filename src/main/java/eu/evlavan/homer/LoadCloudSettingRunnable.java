package eu.evlavan.homer;

final class LoadCloudSettingRunnable implements Runnable {
	
	LoadCloudSettingRunnable(ServerCloudSettingActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
    	// The registration check runs here. The list refreshes are posted
    	// to the UI thread.
    	activity.registered = activity.proxyClient.isRegistered(activity.connection.deviceUUID);
    	
	    activity.onRegistrationChecked();
    	activity.runOnUiThread(new NotifyAdapterRunnable(this));
    }

	final ServerCloudSettingActivity activity;
}
