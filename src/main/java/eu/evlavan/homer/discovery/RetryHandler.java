package eu.evlavan.homer.discovery;

import android.os.Message;

final class RetryHandler
  extends PollHandler
{
  
  RetryHandler(WifiDiscovery paramWifiDiscovery)
  {
    super(paramWifiDiscovery);
  }
  
  public final void schedule(long paramLong)
  {
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), paramLong);
  }
  
  /**
   * Counts rounds and restarts mDNS while attempts < repeatCount. This gives repeatCount-1
   * restarts in total.
   */
  public final void handleMessage(Message paramMessage)
  {
	  discovery.attempts = (1 + discovery.attempts);
    if (discovery.attempts < discovery.repeatCount)
    {
      MdnsDiscoverer.INSTANCE.stop();
      MdnsDiscoverer.INSTANCE.start(discovery);
      discovery.pollHandler.schedule(4900L);
    }
  }
}
