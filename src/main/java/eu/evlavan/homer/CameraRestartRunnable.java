/*
 * Runs on the UI thread when posted by CameraRetryRunnable, and reaches the preview activity
 * through that runnable's activity field.
 */
package eu.evlavan.homer;

final class CameraRestartRunnable implements Runnable
{

   CameraRestartRunnable(CameraRetryRunnable retryRunnable)
   {
      owner = retryRunnable;
   }

   @Override
   public final void run()
   {
       // With a camera open, stops and restarts the preview. Otherwise it opens the camera.
       if(owner.activity.mjpegClient != null)
       {
           owner.activity.showProgress();
           owner.activity.mjpegClient.restart();
       } else
       {
           try
           {
               // addressType 3 passes true and every other type false; a JSONException is
               // swallowed and nothing here schedules another attempt.
               owner.activity.startCamera(owner.activity.addressType == 3);
           } catch(org.json.JSONException e)
           {
           }
       }
   }

   final CameraRetryRunnable owner;
}
