/*
 * Exposes PanelsView's single tween value to the tween engine under the TWEEN_PROGRESS type, one
 * float per read or write.
 */
package eu.evlavan.homer.ui;

import aurelienribon.tweenengine.TweenAccessor;

public class PanelsViewPropertyAccessor implements TweenAccessor<PanelsView> {
   @Override
   public final int getValues(PanelsView target, int type, float[] values) {
      int count = -1;
      switch(type) {
      case PanelsView.TWEEN_PROGRESS:
         values[0] = target.getTweenValue();
         count = 1;
         break;
      default:
         assert false;
      }

      return count;
   }

   @Override
   public final void setValues(PanelsView target, int type, float[] values) {
      switch(type) {
      case PanelsView.TWEEN_PROGRESS:
         target.setTweenValue(values[0]);
         break;
      // Other types are ignored unless assertions are enabled, in which case they throw
      // AssertionError.
      default:
         assert false;
      }

   }
}
