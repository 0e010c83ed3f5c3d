/*
 * Finds devices over UPnP and reports each new host to a DeviceListener. start resets state and
 * starts SearchTask plus a TickHandler that polls once a second; a() walks the list returned by
 * upnpClient.a() and builds a Connection per matching device. The stopped flag, set by stop or by
 * the tick that passes maxPolls, silences both a() and the ticks.
 */
package eu.evlavan.homer.discovery;

import eu.evlavan.homer.Connection;

import java.util.ArrayList;

import org.cybergarage.d.e_2;

public final class UpnpScanner
  implements org.cybergarage.d.b.c
{
  TickHandler timer;
  e_2 upnpClient;
  /**
   * Boxed and unboxed wherever tested, so a null here would throw.
   */
  Boolean stopped = Boolean.valueOf(false);
  int maxPolls = 30;
  int pollCount;
  private DeviceListener listener;
  private ArrayList seenHosts = new ArrayList();
  
  /**
   * Does nothing after stop. Each host is reported at most once per start. The host keeps the
   * URL's port: it ends at the first '/'.
   */
  public final void a()
  {
    if (!this.stopped.booleanValue())
    {
      org.cybergarage.d.g deviceList = this.upnpClient.a();
      int deviceCount = deviceList.size();
      for (int index = 0; index < deviceCount; index++)
      {
        org.cybergarage.d.f upnpDevice = deviceList.a(index);
        if (upnpDevice.k().contains("Upnp-WiHome"))
        {
          String url = upnpDevice.e().replace("http://", "").replace("https://", "");
          String host = url.substring(0, url.indexOf("/"));
          if (!this.seenHosts.contains(host))
          {
            this.seenHosts.add(host);
            Connection device = new Connection();
            String label = upnpDevice.i();
            // Same label rule as mDNS: the text from index 8 up to the first ']', else the whole name.
            int end = label.indexOf(']');
            device.label = end >= 8 ? label.substring(8, end) : label;
            device.lanAddress = host;
            device.deviceUUID = upnpDevice.j();
            if (this.listener != null) {
              this.listener.onDeviceFound(device);
            }
          }
        }
      }
    }
  }
  
  public final void start(DeviceListener listener, int rounds)
  {
    this.listener = listener;
    this.seenHosts.clear();
    this.stopped = Boolean.valueOf(false);
    this.upnpClient = new e_2('\0');
    this.upnpClient.a(this);
    this.timer = new TickHandler(this);
    this.timer.scheduleTick();
    // Ticks run on this thread's looper after start returns, so maxPolls set here still applies;
    // rounds 3 gives maxPolls 14, so 15 polls before the stopping tick.
    this.maxPolls = (-1 + rounds * 5);
    this.pollCount = 0;
    new Thread(new SearchTask(this)).start();
  }
  
  public final void stop()
  {
    if (this.upnpClient != null) {
      this.upnpClient.f();
    }
    this.stopped = Boolean.valueOf(true);
  }
}
