/*
 * Timer task that hands the MotionEvent captured at construction to the panel view's onLongPress
 * when it fires.
 */
package eu.evlavan.homer.ui;

import android.view.MotionEvent;

import java.util.TimerTask;

final class LongPressTask extends TimerTask {
   final PanelsView view;
   private final MotionEvent event;

   LongPressTask(PanelsView view, MotionEvent event) {
      this.view = view;
      this.event = event;
   }

   @Override
   public final void run() {
      this.view.onLongPress(this.event);
   }
}
