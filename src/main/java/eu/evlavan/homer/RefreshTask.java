package eu.evlavan.homer;

/**
 * Reconnects, then reloads the panel list, then refreshes the connection watcher.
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
      this.activity.connectionWatcher.start();
   }
}
