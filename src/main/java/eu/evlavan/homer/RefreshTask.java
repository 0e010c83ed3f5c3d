package eu.evlavan.homer;

/**
 * Reconnects, then reloads the panel list, then restarts the orientation listener.
 */
final class RefreshTask implements Runnable {
   final PanelsActivity activity;

   RefreshTask(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.networkController.restartWorker();
      this.activity.panelController.reloadFromSource();
      this.activity.orientationListener.start();
   }
}
