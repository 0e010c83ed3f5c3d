/*
 * Picks tile sizes for a grid from the screen's pixel size, which is read once at construction,
 * and from the size list the MapCache supplies. pickLayout turns a column count into a unit size
 * and returns the last listed size not above it, while countColumns goes the other way.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class ColumnLayout {
   private final MapCache source;
   private final int heightPx;
   private final int widthPx;

   public ColumnLayout(Context context, MapCache source) {
      this.source = source;
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
      this.heightPx = metrics.heightPixels;
      this.widthPx = metrics.widthPixels;
   }

   public final int countColumns(LayoutSize unit) {
      return this.widthPx / unit.unitWidth;
   }

   public final LayoutSize pickLayout(int columns) {
      ArrayList sizes = this.source.getSizes();
      // For a 1080x1920 screen and 4 columns the unit is 270 px, which gives about 7.1 rows, so
      // the height cap does not apply.
      int unitSize = (int)((double)this.widthPx / (double)columns);
      double rows = (double)this.heightPx / (double)unitSize;
      int chosen;
      // With no listed sizes, the width-based unit from before any height cap is returned.
      // Otherwise the first listed size is the fallback when none fits.
      if(sizes.size() > 0) {
         chosen = ((Integer)sizes.get(0)).intValue();
      } else {
         chosen = unitSize;
      }

      // Keep at least two and a half rows visible.
      if(rows < 2.5D) {
         unitSize = (int)((double)this.heightPx / 2.5D);
      }

      Iterator iterator = sizes.iterator();

      while(iterator.hasNext()) {
         Integer size = (Integer)iterator.next();
         // A later size that fits overwrites an earlier one, so with an ascending list the largest
         // fitting size wins.
         if(unitSize >= size.intValue()) {
            chosen = size.intValue();
         }
      }

      return new LayoutSize(this, chosen, chosen);
   }
}
