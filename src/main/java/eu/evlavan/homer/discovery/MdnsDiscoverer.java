/*
 * Finds devices over mDNS with JmDNS and passes resolved and removed services to a DeviceListener
 * as Connection objects. start creates a JmDNS instance listening for "_wiho._tcp.local."; stop
 * detaches, closes it on a JmdnsCloser thread and clears both fields, so the singleton can
 * restart, as RetryHandler does. The multicast lock is held and released apart from start and
 * stop.
 */
package eu.evlavan.homer.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import eu.evlavan.homer.Connection;

import java.io.IOException;
import java.net.InetAddress;

public enum MdnsDiscoverer
  implements javax.jmdns.ServiceListener
{
  INSTANCE;
  
  private javax.jmdns.JmDNS jmdns;
  private WifiManager.MulticastLock multicastLock;
  private DeviceListener listener;
  
  /**
   * Returns null unless IP, UUID and friendlyName are all present. The label is the text from
   * index 8 up to the first ']', or the whole friendlyName when it has no ']' from index 8 on. UUID
   * becomes deviceUUID and IP goes into lanAddress.
   */
  private static Connection toDevice(javax.jmdns.ServiceInfo discovered)
  {
    Connection device;
    String ip = discovered.getPropertyString("IP");
    String uuid = discovered.getPropertyString("UUID");
    String friendlyName = discovered.getPropertyString("friendlyName");
    if ((ip != null) && (friendlyName != null) && (uuid != null))
    {
      device = new Connection();
      int end = friendlyName.indexOf(']');
      // Example: "Device [Kitchen]" has its first ']' at 15 and gives "Kitchen"; a ']' before
      // index 8 keeps the whole name even if another follows.
      device.label = end >= 8 ? friendlyName.substring(8, end) : friendlyName;
      device.lanAddress = ip;
      device.deviceUUID = uuid;
      device.foundByMdns = true;
    } else{
      device = null;
    }
    return device;
  }
  
  public final void releaseLock()
  {
    if (this.multicastLock != null) {
      this.multicastLock.release();
    }
    this.multicastLock = null;
  }
  
  public final void acquireLock(Context context)
  {
    this.multicastLock = ((WifiManager)context.getSystemService("wifi")).createMulticastLock("wihome_lock");
    this.multicastLock.setReferenceCounted(true);
    this.multicastLock.acquire();
  }
  
  /**
   * Added events are ignored; devices are reported only when resolved.
   */
  public final void serviceAdded(javax.jmdns.ServiceEvent event) {}
  
  public final void start(DeviceListener listener)
  {
    this.listener = listener;
    try
    {
      this.jmdns = javax.jmdns.JmDNS.create(InetAddress.getByAddress("wihome-client", new byte[4]));
      // stop removes the listener with this same type string.
      this.jmdns.addServiceListener("_wiho._tcp.local.", this);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  public final void stop()
  {
    if (this.jmdns != null)
    {
      this.jmdns.removeServiceListener("_wiho._tcp.local.", this);
      new Thread(new JmdnsCloser(this, this.jmdns)).start();
      this.jmdns = null;
    }
    // Later service events find no listener and are dropped.
    this.listener = null;
  }
  
  public final void serviceRemoved(javax.jmdns.ServiceEvent event)
  {
    // A removal whose info lacks IP, UUID or friendlyName reports nothing.
    Connection device = toDevice(event.getInfo());
    if ((device != null) && (this.listener != null)) {
      this.listener.onDeviceLost(device);
    }
  }
  
  public final void serviceResolved(javax.jmdns.ServiceEvent event)
  {
    Connection device = toDevice(event.getInfo());
    if ((device != null) && (this.listener != null)) {
      this.listener.onDeviceFound(device);
    }
  }
}
