/*
 * Updates the progress dialog every 50 ms with elapsed time against the total scan duration, both
 * in milliseconds.
 */
package eu.evlavan.homer.discovery;

import android.os.Message;

final class ProgressHandler
  extends PollHandler
{
  
  ProgressHandler(WifiDiscovery discovery)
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
    if ((discovery.progressDialog != null) && (discovery.progressDialog.isShowing()))
    {
      long elapsedTime = System.currentTimeMillis() - discovery.startTime;
      discovery.progressDialog.setMax((int)discovery.duration);
      discovery.progressDialog.setProgress((int)elapsedTime);
    }
    // Reschedules unconditionally, so the loop runs until WifiDiscovery.stop removes its messages,
    // even after the dialog closes.
    schedule(50L);
  }
}
