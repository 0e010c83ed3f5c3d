/*
 * Lets the tween engine read and write a PanelRenderer's horizontal or vertical scroll offset,
 * chosen by tween type constants that PanelsView defines.
 */
package eu.evlavan.homer.ui;

import aurelienribon.tweenengine.TweenAccessor;

public class PanelRendererPropertyAccessor implements TweenAccessor<PanelRenderer> {
   @Override
   public final int getValues(PanelRenderer target, int type, float[] values) {
      // Each supported type moves one float. -1 reaches the caller only when assertions are
      // disabled, since an enabled assert throws first.
      int count = -1;
      switch(type) {
      case PanelsView.TWEEN_OFFSET_X:
         values[0] = target.getOffsetX();
         count = 1;
         break;
      case PanelsView.TWEEN_OFFSET_Y:
         values[0] = target.getOffsetY();
         count = 1;
         break;
      default:
         assert false;
      }

      return count;
   }

   @Override
   public final void setValues(PanelRenderer target, int type, float[] values) {
      switch(type) {
      case PanelsView.TWEEN_OFFSET_X:
         target.setOffsetX(values[0]);
         break;
      case PanelsView.TWEEN_OFFSET_Y:
         target.setOffsetY(values[0]);
         break;
      default:
         assert false;
      }

   }
}
