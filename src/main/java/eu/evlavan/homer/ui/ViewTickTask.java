/*
 * Timer task that calls the panel view's onTimerTick each time the timer fires.
 */
package eu.evlavan.homer.ui;

import java.util.TimerTask;

final class ViewTickTask extends TimerTask {
   final PanelsView view;

   ViewTickTask(PanelsView view) {
      this.view = view;
   }

   @Override
   public final void run() {
      this.view.onTimerTick();
   }
}
