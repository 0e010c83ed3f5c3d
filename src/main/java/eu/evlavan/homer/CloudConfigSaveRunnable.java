package eu.evlavan.homer;

import eu.evlavan.homer.connection.VpnServer;
import eu.evlavan.homer.types.ConnectionMode;

final class CloudConfigSaveRunnable implements Runnable {
	
	CloudConfigSaveRunnable(ServerCloudListActivity xiActivity, VpnServer xiInfo) {
		activity = xiActivity;
		cloudInfo = xiInfo;
	}

	@Override
    public final void run() {
	    // Builds a cloud connection from the chosen server entry, stores it, then passes it to the
	    // loader.
	    Connection newConn = new Connection();
	    newConn.label = cloudInfo.name;
	    newConn.model = cloudInfo.uuid;
        newConn.profile = activity.cloudService.getProfile(newConn.model);
        newConn.status = ConnectionMode.CLOUD;
        newConn.password = cloudInfo.localIp;
        // getProfile may return null. Email and password are copied onto the profile only when one
        // exists.
        if (newConn.profile != null) {
        	newConn.profile.notes = activity.email;
        	newConn.profile.region = activity.password;
        }
		activity.connectionStore.setCurrent(newConn);
	    activity.loader.requestSystemStatus(activity, newConn);
    }

    final ServerCloudListActivity activity;
    private final VpnServer cloudInfo;
}
