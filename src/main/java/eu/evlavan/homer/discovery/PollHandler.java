/*
 * After a delay, ends a discovery round: stops both scanners and passes the gathered devices to
 * the results callback.
 */
package eu.evlavan.homer.discovery;

import android.os.Handler;
import android.os.Message;

class PollHandler
  extends Handler
{
  final WifiDiscovery discovery;
  
  PollHandler(WifiDiscovery discovery)
  {
    super();
    this.discovery = discovery;
  }
  
  public void schedule(long delayMillis)
  {
    // Rescheduling replaces any pending message, so only the latest delay counts.
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), delayMillis);
  }
  
  public void handleMessage(Message msg)
  {
    MdnsDiscoverer.INSTANCE.stop();
    discovery.upnpDiscoverer.stop();
    if (discovery.callback != null) {
      discovery.callback.onResults(discovery.devices);
    }
  }
}
