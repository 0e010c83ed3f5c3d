/*
 * Restarts mDNS discovery every 4.9 seconds until attempts reaches repeatCount.
 */
package eu.evlavan.homer.discovery;

import android.os.Message;

final class RetryHandler
  extends PollHandler
{
  
  RetryHandler(WifiDiscovery discovery)
  {
    super(discovery);
  }
  
  public final void schedule(long delayMillis)
  {
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), delayMillis);
  }
  
  public final void handleMessage(Message msg)
  {
	  // Counting starts at the first message: with repeatCount 3, two messages restart mDNS and
	  // the third ends the chain.
	  discovery.attempts = (1 + discovery.attempts);
    if (discovery.attempts < discovery.repeatCount)
    {
      MdnsDiscoverer.INSTANCE.stop();
      MdnsDiscoverer.INSTANCE.start(discovery);
      discovery.retryHandler.schedule(4900L);
    }
  }
}
