/*
 * Stand-in for the CyberLink for Java UPnP stack's DeviceList (not served by any registry), under
 * the short name the app uses. Written from the app's calls (discovery/UpnpScanner).
 * A fixed snapshot of the control point's devices. Members, only those the app calls:
 *   int size()    number of devices
 *   f a(int i)    the device at index i
 */
package org.cybergarage.d;

import java.util.ArrayList;
import java.util.List;

public class g {

    private final List<f> devices;

    g(List<f> devices) {
        this.devices = new ArrayList<>(devices);
    }

    public int size() {
        return devices.size();
    }

    public f a(int index) {
        return devices.get(index);
    }
}
