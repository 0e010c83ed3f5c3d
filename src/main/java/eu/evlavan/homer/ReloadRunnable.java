/*
 * Wraps the activity's startConnection call in a Runnable so it can be posted and run later.
 */
package eu.evlavan.homer;

final class ReloadRunnable implements Runnable {
   final PanelsActivity activity;

   ReloadRunnable(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.startConnection();
   }
}
