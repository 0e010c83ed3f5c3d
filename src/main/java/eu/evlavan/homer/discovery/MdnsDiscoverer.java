package eu.evlavan.homer.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import eu.evlavan.homer.Connection;

import java.io.IOException;
import java.net.InetAddress;

public enum MdnsDiscoverer
  implements b.a.i
{
  INSTANCE;
  
  private b.a.a_2 jmdns;
  private WifiManager.MulticastLock multicastLock;
  private DeviceListener listener;
  
  /**
   * Returns null unless IP, UUID and friendlyName are all present. friendlyName must contain ']'
   * after index 8, or substring throws. The label is the text between. UUID becomes model and IP
   * goes into password.
   */
  private static Connection toDevice(b.a.g discovered)
  {
    Connection device;
    String serverUrl = discovered.a("IP");
    String mac = discovered.a("UUID");
    String devName = discovered.a("friendlyName");
    if ((serverUrl != null) && (devName != null) && (mac != null))
    {
      device = new Connection();
      device.label = devName.substring(8, devName.indexOf(']'));
      device.password = serverUrl;
      device.model = mac;
      device.hidden = true;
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
  
  public final void acquireLock(Context paramContext)
  {
    this.multicastLock = ((WifiManager)paramContext.getSystemService("wifi")).createMulticastLock("wihome_lock");
    this.multicastLock.setReferenceCounted(true);
    this.multicastLock.acquire();
  }
  
  public final void a(b.a.f generic) {}
  
  /**
   * On IOException the error is only printed and start returns normally.
   */
  public final void start(DeviceListener listener)
  {
    this.listener = listener;
    try
    {
      this.jmdns = b.a.a_2.a(InetAddress.getByAddress("wihome-client", new byte[4]));
      this.jmdns.a("_wiho._tcp.local.", this);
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
      this.jmdns.b("_wiho._tcp.local.", this);
      b.a.a_2 localJmDNS2 = this.jmdns;
      // Closing happens on its own thread, so stop returns without waiting for it.
      new Thread(new JmdnsCloser(this, localJmDNS2)).start();
      this.jmdns = null;
    }
    // With the listener cleared, lost and found events that arrive after stop are dropped.
    this.listener = null;
  }
  
  /**
   * Forwards a removal only when the record converts and a listener is set.
   */
  public final void b(b.a.f generic)
  {
    Connection localDevice = toDevice(generic.d());
    if ((localDevice != null) && (this.listener != null)) {
      this.listener.onDeviceLost(localDevice);
    }
  }
  
  public final void c(b.a.f generic)
  {
    Connection localDevice = toDevice(generic.d());
    if ((localDevice != null) && (this.listener != null)) {
      this.listener.onDeviceFound(localDevice);
    }
  }
}
