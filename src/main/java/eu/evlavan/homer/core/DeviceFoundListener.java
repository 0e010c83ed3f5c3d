package eu.evlavan.homer.core;

import eu.evlavan.homer.ServerRequest;

public interface DeviceFoundListener {

    /**
     * Each discovered device arrives as a ServerRequest, not a Connection.
     */
    public void onDeviceFound(ServerRequest device);
}
