/*
 * Lets a reconnect failure reach PanelsActivity as a postable Runnable, using the activity given
 * at construction.
 */
package eu.evlavan.homer;

/**
 * When run, shows the activity's reconnect-failed message.
 */
final class ReconnectFailedRunnable implements Runnable {
   final PanelsActivity activity;

   ReconnectFailedRunnable(PanelsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.showReconnectFailed();
   }
}
