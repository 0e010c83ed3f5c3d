/*
 * Draws a centred row of page dots along the bottom of a canvas, highlights the current page, and
 * reports whether touches fall on that row. drawIndicator computes the track rectangle as a side
 * effect. isTouchInside and the half tests read that rectangle, so they only give meaningful
 * answers after a draw. Opacity runs from 0 to 100 and scales the alpha of both paints.
 */
package eu.evlavan.homer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

public final class PageIndicator {
   /**
    * Read only in the constructor, so changing these later affects only indicators made
    * afterwards.
    */
   public static int dotRadiusDp = 5;
   public static int dotSpacingDp = 30;
   private int pageCount = 0;
   private int currentPage = 0;
   private float trackWidth;
   private float trackHeight;
   private Paint activePaint = new Paint();
   private Paint inactivePaint = new Paint();
   /**
    * Fraction of the width left empty on each side of the touch track, so the track spans the
    * middle 60 percent.
    */
   private float marginRatio = 0.2F;
   private float dotRadius;
   private float dotSpacing;
   private float density;
   private float opacity;
   private float trackLeft;
   private float trackTop;

   public PageIndicator(Context context) {
      this.activePaint.setColor(-4473925);
      this.activePaint.setAntiAlias(true);
      this.activePaint.setShadowLayer(4.0F, 0.0F, 0.0F, Color.WHITE);
      this.inactivePaint.setColor(-10066330);
      this.inactivePaint.setAntiAlias(true);
      this.opacity = 100.0F;
      this.density = context.getResources().getDisplayMetrics().scaledDensity;
      // Sizes are in dp scaled by scaledDensity; at density 2 the defaults give 60 px spacing and
      // a 10 px radius.
      this.dotSpacing = (float)dotSpacingDp * this.density;
      this.dotRadius = (float)dotRadiusDp * this.density;
   }

   public final void setOpacity(float opacity) {
      this.opacity = opacity;
   }

   public final void setPageCount(int pageCount) {
      this.pageCount = pageCount;
   }

   public final void drawIndicator(Canvas canvas) {
      if(this.opacity != 0.0F && this.pageCount > 1) {
         float width = (float)canvas.getWidth();
         float height = (float)canvas.getHeight();
         this.trackWidth = width - this.marginRatio * 2.0F * width;
         this.trackHeight = this.dotSpacing + 15.0F;
         // As many dots as fit across the full width, capped at pageCount.
         int visibleDots = (int)(width / this.dotSpacing);
         if(visibleDots >= this.pageCount) {
            visibleDots = this.pageCount;
         }

         // Shifts the current page into the visible window by half the hidden dots, then clamps
         // it. With 20 pages, 12 visible dots and page 10, the active dot is 10 - 4 = 6; page 2
         // gives -2, which clamps to 0.
         int activeDot = this.currentPage - (this.pageCount - visibleDots) / 2;
         if(activeDot < 0) {
            activeDot = 0;
         } else if(activeDot >= visibleDots) {
            activeDot = visibleDots - 1;
         }

         float startX = (width - this.dotSpacing * (float)visibleDots) / 2.0F;
         float centerY = height - this.trackHeight + this.dotSpacing / 2.0F;
         // Maps opacity 0-100 to alpha 0-255, so 40 gives 102.
         this.activePaint.setAlpha((int)(this.opacity * 255.0F / 100.0F));
         this.inactivePaint.setAlpha((int)(this.opacity * 255.0F / 100.0F));

         for(int dot = 0; dot < visibleDots; dot++) {
            float centerX = (float)dot * this.dotSpacing + startX + this.dotSpacing / 2.0F;
            if(dot == activeDot) {
               canvas.drawCircle(centerX, centerY, this.dotRadius, this.activePaint);
            } else {
               canvas.drawCircle(centerX, centerY, this.dotRadius, this.inactivePaint);
            }
         }

         this.trackLeft = (width - this.trackWidth) / 2.0F;
         this.trackTop = height - this.trackHeight;
      }

   }

   public final boolean isTouchInside(MotionEvent event) {
      boolean inside = false;
      // Touches are ignored below 10 opacity, while drawing stops only at 0.
      if(!(this.opacity < 10.0F)) {
         if(this.pageCount <= 1) {
            return false;
         }

         float y = event.getY();
         float x = event.getX();
         if(x >= this.trackLeft && x <= this.trackLeft + this.trackWidth && y >= this.trackTop && y <= this.trackTop + this.trackHeight) {
            inside = true;
         }
      }

      return inside;
   }

   public final void setCurrentPage(int currentPage) {
      this.currentPage = currentPage;
   }

   public final boolean isOnLeftHalf(MotionEvent event) {
      // Only x is tested and both bounds are inclusive, so the midpoint counts as both the left
      // and the right half.
      return !(event.getX() < this.trackLeft) && !(event.getX() > this.trackLeft + this.trackWidth / 2.0F);
   }

   public final boolean isOnRightHalf(MotionEvent event) {
      return !(event.getX() < this.trackLeft + this.trackWidth / 2.0F) && !(event.getX() > this.trackLeft + this.trackWidth);
   }
}
