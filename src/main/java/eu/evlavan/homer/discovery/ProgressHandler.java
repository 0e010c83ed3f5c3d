package eu.evlavan.homer.discovery;

import android.os.Message;

final class ProgressHandler
  extends PollHandler
{
  
  ProgressHandler(WifiDiscovery paramWifiDiscovery)
  {
    super(paramWifiDiscovery);
  }
  
  public final void schedule(long paramLong)
  {
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), paramLong);
  }
  
  /**
   * Always reschedules itself, so only removeMessages in stop ends the loop. Max is the timeout in
   * ms.
   */
  public final void handleMessage(Message paramMessage)
  {
    if ((discovery.progressDialog != null) && (discovery.progressDialog.isShowing()))
    {
      long elapsedTime = System.currentTimeMillis() - discovery.startTime;
      discovery.progressDialog.setMax((int)discovery.duration);
      discovery.progressDialog.setProgress((int)elapsedTime);
    }
    schedule(50L);
  }
}
