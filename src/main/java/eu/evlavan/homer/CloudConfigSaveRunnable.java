/*
 * Turns a chosen cloud server entry into a new current connection in cloud mode. It copies the
 * list screen's email and password into the connection's proxy profile, then asks the loader for
 * that connection's system status.
 */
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
	    Connection newConn = new Connection();
	    newConn.label = cloudInfo.name;
	    newConn.deviceUUID = cloudInfo.uuid;
        // The profile is looked up by the server's UUID; when none is found, proxy stays null and
        // the credential copy below is skipped.
        newConn.proxy = activity.cloudService.getProfile(newConn.deviceUUID);
        newConn.remoteAccessMode = ConnectionMode.CLOUD;
        newConn.lanAddress = cloudInfo.localIp;
        if (newConn.proxy != null) {
        	newConn.proxy.login = activity.email;
        	newConn.proxy.password = activity.password;
        }
		activity.connectionStore.setCurrent(newConn);
	    activity.loader.requestSystemStatus(activity, newConn);
    }

    final ServerCloudListActivity activity;
    private final VpnServer cloudInfo;
}
