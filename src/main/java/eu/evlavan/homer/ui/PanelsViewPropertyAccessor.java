package eu.evlavan.homer.ui;

import a.a.k;

/**
 * Animation property accessor for PanelsView. Only type 1, the tween value, is supported, with one
 * float.
 */
public class PanelsViewPropertyAccessor implements k {
   @Override
   public final int a(Object target, int type, float[] values) {
      // Any other type returns -1 when assertions are disabled.
      int count = -1;
      PanelsView view = (PanelsView)target;
      switch(type) {
      case 1:
         values[0] = view.getTweenValue();
         count = 1;
         break;
      default:
         assert false;
      }

      return count;
   }

   @Override
   public final void b(Object target, int type, float[] values) {
      PanelsView view = (PanelsView)target;
      switch(type) {
      case 1:
         view.setTweenValue(values[0]);
         break;
      default:
         assert false;
      }

   }
}
