package eu.evlavan.homer;

final class ConnectionRefreshRunnable implements Runnable
{

   ConnectionRefreshRunnable(CameraPreviewRunnable camerapreviewd)
   {
      owner = camerapreviewd;
   }

   @Override
   public final void run()
   {
       // With a camera open, stops and restarts the preview. Otherwise it opens the camera.
       if(owner.host.camera != null)
       {
           owner.host.stopPreview();
           owner.host.camera.startPreview();
       } else
       {
           owner.host.openCamera();
       }
   }

   final CameraPreviewRunnable owner;
}
