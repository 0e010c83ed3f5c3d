package eu.evlavan.homer.discovery;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.miravel.wihome.R;

import eu.evlavan.homer.Connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Singleton that runs mDNS and UPnP scans together. Results are delivered when the timeout handler
 * fires.
 */
public enum WifiDiscovery
  implements DeviceListener
{
  INSTANCE;
  
  ResultsCallback callback;
  ArrayList devices = new ArrayList();
  long duration;
  PollHandler retryHandler;
  int repeatCount;
  long startTime;
  int attempts = 0;
  private MdnsDiscoverer mdnsDiscoverer = MdnsDiscoverer.INSTANCE;
  UpnpScanner upnpDiscoverer = new UpnpScanner();
  ProgressDialog progressDialog;
  private PollHandler progressHandler;
  private Toast toast;
  private PollHandler timeoutHandler;
  private WifiManager wifiManager;
  
  /**
   * Whole-string match. An invalid pattern gives false instead of throwing.
   */
  private static boolean matchesPattern(String text, String regex)
  {
    boolean matches = false;
    try
    {
      matches = Pattern.compile(regex).matcher(text).matches();
      return matches;
    }
    catch (RuntimeException e)
    {
      return matches;
    }
  }
  
  /**
   * Devices are keyed by deviceUUID. A repeat keeps the first entry and only carries foundByMdns=true over
   * to it.
   */
  private synchronized void addDevice(Connection device)
  {
    // Devices labelled only with a MAC address are skipped
    if (!matchesPattern(device.label, "^([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$"))
    {
      Iterator iterator = this.devices.iterator();
      while (iterator.hasNext())
      {
        Connection known = (Connection)iterator.next();
        if (known.deviceUUID.equals(device.deviceUUID))
        {
          if (device.foundByMdns) {
            known.foundByMdns = true;
          }
          return;
        }
      }
      this.devices.add(device);
    }
  }
  
  /**
   * Removes every entry with a matching deviceUUID. The i-- offsets the i++, so the element shifted
   * into slot i is also checked.
   */
  private synchronized void removeDevice(Connection device)
  {
    int i = 0;
    while (i < this.devices.size())
    {
      if (device.deviceUUID.equals(((Connection)this.devices.get(i)).deviceUUID)) {
        this.devices.remove(i--);
      }
      i++;
    }
  }
  
  /**
   * Stops both scanners and cancels the pending timeout, retry and progress messages and any
   * low-signal toast. Every handler is null-checked, so this works before the first start.
   */
  public final void stop()
  {
    if (this.mdnsDiscoverer != null) {
      this.mdnsDiscoverer.stop();
    }
    this.upnpDiscoverer.stop();
    if (this.timeoutHandler != null) {
      this.timeoutHandler.removeMessages(0);
    }
    if (this.retryHandler != null) {
      this.retryHandler.removeMessages(0);
    }
    if (this.progressHandler != null) {
      this.progressHandler.removeMessages(0);
    }
    if (this.toast != null) {
      this.toast.cancel();
    }
  }
  
  public final void start(ResultsCallback callback, Context context, ProgressDialog progressDialog)
  {
    this.progressDialog = progressDialog;
    this.wifiManager = ((WifiManager)context.getSystemService("wifi"));
    int rssi = this.wifiManager.getConnectionInfo().getRssi();
    // A weaker signal gives more scan rounds
    int weakness = -rssi - 50;
    // Clamped to 20..50. For example, RSSI -80 gives weakness=30, excess=10, repeatCount 3. The range yields
    // 1..7, and 1 is raised to 2.
    if (weakness < 20) {
      weakness = 20;
    }
    if (weakness > 50) {
      weakness = 50;
    }
    int excess = weakness - 20;
    this.repeatCount = (1 + excess / 5);
    if (this.repeatCount <= 1) {
      this.repeatCount = 2;
    }
    new StringBuilder("rep ").append(this.repeatCount).toString();
    this.startTime = System.currentTimeMillis();
    this.callback = callback;
    // Cleared before the scanners start, so entries from an earlier run are dropped.
    this.devices.clear();
    this.mdnsDiscoverer.start(this);
    this.upnpDiscoverer.start(this, this.repeatCount);
    this.timeoutHandler = new PollHandler(this);
    // 5 s per round. For example, 3 rounds give a 15000 ms timeout.
    this.duration = (1000 * (5 * this.repeatCount));
    this.timeoutHandler.schedule(this.duration);
    // Below -85 dBm the user is warned.
    if (rssi < -85)
    {
      this.toast = Toast.makeText(context, R.string.toastWifiLowStrength, Toast.LENGTH_LONG);
      this.toast.show();
    }
    this.attempts = 0;
    this.retryHandler = new RetryHandler(this);
    // mDNS is restarted every 4.9 s, just under the 5 s round length.
    this.retryHandler.schedule(4900L);
    this.progressHandler = new ProgressHandler(this);
    // The progress dialog is refreshed every 50 ms until stop removes the message.
    this.progressHandler.schedule(50L);
  }
  
  /**
   * An empty deviceUUID is ignored because deviceUUID is the identity key.
   */
  public final void onDeviceFound(Connection device)
  {
    if (device.deviceUUID.length() > 0) {
      addDevice(device);
    }
  }
  
  public final void onDeviceLost(Connection device)
  {
    if (device.deviceUUID.length() > 0) {
      removeDevice(device);
    }
  }
}
