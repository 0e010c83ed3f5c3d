/*
 * Draws one page of cell items as a grid on a Canvas, with a title line and an optional clock
 * above it, and maps touch points back to items. drawContent lazily works out the grid metrics,
 * centring and scroll limits and keeps them in fields. hitTest, getMaxScroll and isContentTall
 * read those fields, so they give empty or stale answers before the first draw. A progress value
 * from 0 to 100 blends between a tight layout without row gaps, title band or footer labels and
 * the full layout. Scroll position lives in offsetX and offsetY, which callers move directly or
 * through the tween accessor.
 */
package eu.evlavan.homer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import eu.evlavan.homer.CellItem;
import eu.evlavan.homer.ColumnLayout;
import eu.evlavan.homer.CellSetting;
import eu.evlavan.homer.LayoutSize;
import eu.evlavan.homer.MapCache;
import eu.evlavan.homer.SettingsProvider;
import eu.evlavan.homer.ValueCodec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PanelRenderer {
   int iconSize;
   float density;
   Context context;
   Paint degreePaint;
   Paint footerPaint;
   //valuePaint is used in drawContent() while rendering device's value
   Paint valuePaint;
   int viewWidth;
   Paint decimalPaint;
   int maxVisibleColumns;
   /**
    * Height of all rows including gaps, from the last layout; compared with availableHeight for
    * centring and scroll limits.
    */
   int contentHeight;
   CellItem model;
   /**
    * Left margin that centres the shown columns in the canvas width.
    */
   int leftOffset;
   Paint labelPaint;
   float offsetX;
   float offsetY;
   LayoutSize cellMetrics;
   /**
    * Top margin that centres content shorter than the available height; 0 when the content is
    * taller.
    */
   int topOffset;
   int availableHeight;
   int rowGap;
   MapCache dataSource;
   int maxScroll;
   boolean compact;
   /**
    * Set by setNextCompact so that the next drawContent redoes the layout and copies nextCompact
    * into compact.
    */
   boolean dirty;
   int lastIndex;
   boolean nextCompact;
   /**
    * Fixed horizontal base added, together with offsetX, to every x this renderer draws at.
    */
   int pageX;
   Paint titlePaint;
   public PanelRenderer(Context context, CellItem model, MapCache cache, int pageX) {
      titlePaint = new Paint();
      labelPaint = new Paint();
      footerPaint = new Paint();
      this.valuePaint = new Paint();
      degreePaint = new Paint();
      decimalPaint = new Paint();
      this.offsetY = 0.0F;
      offsetX = 0.0F;
      this.rowGap = 16;
      lastIndex = 0;
      maxVisibleColumns = 10;
      this.context = context;
      this.dataSource = cache;
      this.pageX = pageX;
      this.model = model;
      this.density = context.getResources().getDisplayMetrics().scaledDensity;
      this.titlePaint.setColor(Color.WHITE);
      this.titlePaint.setTextSize(13.0F * this.density);
      this.titlePaint.setAntiAlias(true);
      this.labelPaint.setColor(Color.LTGRAY);
      this.labelPaint.setAntiAlias(true);
      this.valuePaint.setColor(Color.LTGRAY);
      this.valuePaint.setAntiAlias(true);
      this.valuePaint.setFakeBoldText(true);
      this.valuePaint.setAlpha(196);
      this.decimalPaint.setColor(Color.LTGRAY);
      this.decimalPaint.setAntiAlias(true);
      this.decimalPaint.setAlpha(196);
      this.degreePaint.setColor(Color.LTGRAY);
      this.degreePaint.setAntiAlias(true);
      this.degreePaint.setAlpha(196);
      this.footerPaint.setColor(Color.WHITE);
      this.footerPaint.setTextSize(10.0F * this.density);
      this.footerPaint.setAntiAlias(true);
   }
   //Horizontal position delta with respect to the initial position
   public final float getOffsetX() {
      return this.offsetX;
   }
   //Returns the item under the given point, or null
   public final CellSetting hitTest(float x, float y) {
      if(this.cellMetrics == null) {
         return null;
      } else {
         // No title band is skipped when compact; otherwise the band is 18 dp high, matching the
         // full-progress title space in drawContent.
         int titleHeight = (int)(this.compact?0.0F:18.0F * this.density);
         // Converts the point to grid indices from the last layout: with leftOffset 20 and
         // unitWidth 100, x = 250 gives column floor(230 / 100) = 2.
         int column = (int)Math.floor((x - (float)this.leftOffset) / (float)this.cellMetrics.unitWidth);
         int row = (int)Math.floor((y - (float)this.topOffset - this.offsetY - (float)titleHeight) / (float)(this.cellMetrics.unitHeight + (this.compact?0:16)));
         // The grid has model.columnCount columns and model.rowCount rows. Items hold their own
         // column and row.
         if(column >= 0 && row >= 0 && column < this.model.columnCount && row < this.model.rowCount && column < this.maxVisibleColumns) {
            // Linear scan for the item at that row and column; an empty cell yields null.
            Iterator iterator = this.model.cells.iterator();
            CellSetting item;
            do {
               if(!iterator.hasNext()) {
                  return null;
               }

               item = (CellSetting)iterator.next();
            } while(item.row != row || item.column != column);
            return item;
         } else {
            return null;
         }
      }
   }

   public final void setOffsetX(float offsetX) {
      this.offsetX = offsetX;
   }
   //Draws the panel's items; progress (0-100) scales the row padding,
   //the title space and the label alpha
   public final void drawContent(Canvas canvas, float progress) {
      if(this.model.columnCount > 0) {
         //recompute the layout on first use, after a mode change and while animating
         if(this.cellMetrics == null || this.dirty || progress > 0.0F && progress < 100.0F) {
            // Remembers the scroll position in rows so it survives a change of row height. An
            // offsetY of -200 with rows of 84 + 16 px is -2 rows, which becomes -168 once the gap
            // drops to 0.
            float scrolledRows = this.cellMetrics == null ? 0.0F : this.offsetY / (float)(this.rowGap + this.cellMetrics.unitHeight);
            this.compact = this.nextCompact;
            // The row gap grows linearly with progress: 0 at 0, 8 px at 50 and 16 px at 100.
            this.rowGap = (int)(16.0F * progress / 100.0F);
            ColumnLayout layout = new ColumnLayout(this.context, this.dataSource);
            this.cellMetrics = layout.pickLayout(this.model.columnCount);
            // Columns beyond this count are neither drawn nor hit-tested.
            this.maxVisibleColumns = layout.countColumns(this.cellMetrics);
            this.iconSize = this.dataSource.roundUpSize(this.cellMetrics.unitWidth);
            int titleHeight = (int)(18.0F * this.density);
            // The title space is reserved here even in compact mode.
            this.availableHeight = canvas.getHeight() - titleHeight;
            this.viewWidth = canvas.getWidth();
            this.contentHeight = this.cellMetrics.unitHeight * this.model.rowCount + this.model.rowCount * this.rowGap;
            int rowHeight = this.rowGap + this.cellMetrics.unitHeight;
            int unitWidth = this.cellMetrics.unitWidth;
            int shownColumns;
            if(this.maxVisibleColumns > this.model.columnCount) {
               shownColumns = this.model.columnCount;
            } else {
               shownColumns = this.maxVisibleColumns;
            }

            int contentWidth = shownColumns * unitWidth;
            this.leftOffset = (canvas.getWidth() - contentWidth) / 2;
            // Example: 500 px available and 800 px of rows give maxScroll -300 and topOffset 0;
            // 300 px of rows give maxScroll 200 and topOffset 100.
            this.maxScroll = this.availableHeight - this.contentHeight;
            if(this.contentHeight < this.availableHeight) {
               this.topOffset = (this.availableHeight - this.contentHeight) / 2;
            } else {
               this.topOffset = 0;
            }

            this.offsetY = (float)rowHeight * scrolledRows;
            // Clamps only from below. With overflowing content offsetY cannot go under maxScroll,
            // and with content that fits any offset under maxScroll resets to 0.
            if(this.offsetY < (float)this.maxScroll) {
               if(this.maxScroll < 0) {
                  this.offsetY = (float)this.maxScroll;
               } else {
                  this.offsetY = 0.0F;
               }
            }

            this.dirty = false;
         }

         // Holds the cell list's lock and then each item's lock while drawing, so code that
         // changes them under the same locks cannot interleave with a frame.
         synchronized(this.model.cells) {
            for(CellSetting item : (List<CellSetting>)this.model.cells) {
               if(item.column < this.maxVisibleColumns) {
                  synchronized(item) {
                     int column = item.column;
                     int row = item.row;
                     // Bitmaps are looked up as "iconName.iconState.png" at the size bucket
                     // iconSize. Items without a bitmap are skipped entirely, text included.
                     Bitmap bitmap = this.dataSource.getBitmap(item.typeNumber + "." + item.iconIndex + ".png", this.iconSize);
                     if(bitmap != null) {
                        int cellX = column * this.cellMetrics.unitWidth;
                        // This gap scales with progress, as rowGap does.
                        int cellY = (int)(this.cellMetrics.unitHeight * row + row * 16 * (progress / 100.0F));
                        // Height of the title band at this progress, 0 at 0 and 18 dp at 100; item
                        // pixels above it are cropped.
                        int clipTop = (int)(progress / 100.0F * 18.0F * this.density);
                        int originX = (int)(this.pageX + this.leftOffset + this.offsetX);
                        int originY = (int)(clipTop + this.offsetY + this.topOffset);
                        int itemTop = cellY + originY;
                        Rect source;
                        // Example: clipTop 36 and an item top of 20 crop 16 rows off the bitmap
                        // and start it at y 36; otherwise the item is drawn uncropped from its own
                        // top.
                        if(itemTop < clipTop) {
                           //cut off the part that would overlap the title area
                           source = new Rect(0, clipTop - itemTop, bitmap.getWidth(), bitmap.getHeight());
                        } else {
                           clipTop = itemTop;
                           source = null;
                        }

                        // A crop taller than the bitmap makes source.top exceed source.bottom, and
                        // the item, which then lies wholly under the title band, is skipped.
                        if(source == null || source.top <= source.bottom) {
                           Rect dest = new Rect(cellX + originX, clipTop, bitmap.getWidth() + cellX + originX, bitmap.getHeight() + cellY + originY);
                           Paint paint = null;
                           // Items reporting active or pinned are drawn at alpha 160 of 255; the
                           // others are drawn with a null paint at the bitmap's own alpha.
                           if(item.isActive() || item.isPinned()) {
                              paint = new Paint();
                              paint.setAlpha(160);
                           }

                           canvas.drawBitmap(bitmap, source, dest, paint);
                           int left = originX + cellX;
                           int top = cellY + originY;
                           // Mode 1 draws small centred text, a seventh of the cell width high,
                           // near the top of the cell; mode 2 draws a large value centred in the
                           // cell.
                           if(item.displayMode == 1) {
                              String text = ValueCodec.formatValue(item.displayValue);
                              if(text != null && text.length() > 0) {
                                 float textSize = this.cellMetrics.unitWidth / 7;
                                 this.labelPaint.setTextSize(textSize);
                                 float textWidth = this.labelPaint.measureText(text);
                                 canvas.drawText(text, (int)((this.cellMetrics.unitWidth - textWidth) / 2.0F) + left, (int)(textSize + this.cellMetrics.unitHeight * 0.05) + top, this.labelPaint);
                              }
                           } else if(item.displayMode == 2) {
                              String text = ValueCodec.formatValue(item.displayValue);
                              if(text != null && text.length() > 0) {
                                 float textSize = this.cellMetrics.unitWidth / 3;
                                 this.valuePaint.setTextSize(textSize);
                                 this.decimalPaint.setTextSize(textSize / 2.0F);
                                 this.degreePaint.setTextSize(0.7F * textSize);
                                 this.valuePaint.measureText(text);
                                 //split e.g. "21.5C" into the whole part, the decimal/unit part and a degree sign
                                 String suffix = "" + text.charAt(text.length() - 1);
                                 String wholePart;
                                 // Example: "21.5C" loses two characters to give "21." and keeps
                                 // "C"; "45%" loses one to give "45" and keeps "%"; any other text
                                 // is kept whole with no suffix.
                                 if(suffix.compareTo("%") == 0) {
                                    wholePart = text.substring(0, text.length() - 1);
                                 } else if(suffix.compareTo("C") == 0) {
                                    wholePart = text.substring(0, text.length() - 2);
                                 } else {
                                    suffix = "";
                                    wholePart = text;
                                 }

                                 String decimal;
                                 if(wholePart.lastIndexOf(".") >= 0) {
                                    wholePart = wholePart.substring(0, wholePart.lastIndexOf("."));
                                    // The single character after the last dot of the full text
                                    // becomes the decimal, so "21." is cut to "21" and the decimal
                                    // is "5".
                                    decimal = "" + text.charAt(text.lastIndexOf(".") + 1);
                                 } else {
                                    decimal = "";
                                 }

                                 String degree;
                                 if(suffix.length() > 0) {
                                    degree = suffix.compareTo("C") == 0 ? "\u00b0" : "";
                                    // A nonzero decimal replaces the suffix, so "21.5C" shows
                                    // "21", ".5" and a degree sign. "21.0C" shows "21", " C" and
                                    // the degree sign, and "45%" keeps "%".
                                    if(decimal.length() > 0 && !decimal.equals("0")) {
                                       suffix = ".".concat(decimal);
                                    } else if(suffix.compareTo("C") == 0) {
                                       suffix = " ".concat(suffix);
                                    }
                                 } else {
                                    suffix = "";
                                    degree = "";
                                 }

                                 float totalWidth = this.valuePaint.measureText(wholePart) + this.decimalPaint.measureText(suffix);
                                 int textLeft = (int)((this.cellMetrics.unitWidth - totalWidth) / 2.0F);
                                 // The baseline places text of 0.8 times the text size in the
                                 // vertical middle of the cell.
                                 int baseline = (int)((this.cellMetrics.unitHeight + 0.8 * textSize) / 2.0);
                                 float wholeWidth = this.valuePaint.measureText(wholePart);
                                 canvas.drawText(wholePart, left + textLeft, top + baseline, this.valuePaint);
                                 canvas.drawText(suffix, left + textLeft + wholeWidth, top + baseline, this.decimalPaint);
                                 // The degree sign starts one dot-width past the whole part and
                                 // sits a fifth of the text size above the baseline.
                                 canvas.drawText(degree, left + textLeft + wholeWidth + this.decimalPaint.measureText("."), top + baseline - textSize / 5.0F, this.degreePaint);
                              } else {
                                 // A mode 2 item with no formatted text shows a centred "---"
                                 // placeholder.
                                 float textSize = this.cellMetrics.unitWidth / 3;
                                 this.valuePaint.setTextSize(textSize);
                                 float textWidth = this.valuePaint.measureText("---");
                                 canvas.drawText("---", (int)((this.cellMetrics.unitWidth - textWidth) / 2.0F) + left, (int)((this.cellMetrics.unitHeight + 0.8 * textSize) / 2.0) + top, this.valuePaint);
                              }
                           }

                           // Footer labels appear only while progress is above 0 and fade in with
                           // it; progress 50 gives alpha 127. They sit 12 px below the icon cell.
                           if(progress > 0.0F && item.description != null && item.description.length() > 0) {
                              float labelWidth = this.footerPaint.measureText(item.description);
                              int labelX = (int)(this.cellMetrics.unitWidth / 2 - labelWidth / 2.0F);
                              int labelY = this.cellMetrics.unitHeight + 12;
                              this.footerPaint.setAlpha((int)(255.0F * progress / 100.0F));
                              canvas.drawText(item.description, labelX + left, labelY + top, this.footerPaint);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Defers the mode change to the next drawContent, which re-lays out the grid before drawing.
    */
   public final void setNextCompact(boolean nextCompact) {
      this.nextCompact = nextCompact;
      this.dirty = true;
   }
   //Vertical position delta with respect to the initial position
   public final float getOffsetY() {
      return this.offsetY;
   }

   public final void moveX(float delta) {
      this.offsetX += delta;
   }

   /**
    * Title and clock slide vertically with progress: their baseline is at -13 dp at 0, 0 at 50 and
    * 13 dp at 100, so at low progress they sit above the canvas top.
    */
   public final void drawClock(Canvas canvas, float progress) {
      int titleX = (int)(canvas.getWidth() / 2 - this.titlePaint.measureText(this.model.title) / 2.0F);
      canvas.drawText(this.model.title, (float)(titleX + this.pageX) + this.offsetX, 13.0F * this.density * (progress / 50.0F - 1.0F), this.titlePaint);
      // The HH:mm clock is drawn only when the systemBar setting is on, placed 1.1 times its own
      // width in from the right edge.
      if(SettingsProvider.getInstance(this.context).getBoolean("systemBar")) {
         String time = (new SimpleDateFormat("HH:mm")).format(new Date());
         canvas.drawText(time, (float)canvas.getWidth() - this.titlePaint.measureText(time) * 1.1F, 13.0F * this.density * (progress / 50.0F - 1.0F), this.titlePaint);
      }

   }

   public final float getLastIndex() {
      return this.lastIndex;
   }

   /**
    * Adds to the offset without clamping; limits are applied only when drawContent re-lays out.
    */
   public final void moveY(float delta) {
      this.offsetY += delta;
   }
   //Lowest allowed vertical offset; negative when the content is taller
   //than the available height
   public final float getMaxScroll() {
      return (float)this.maxScroll;
   }

   public final void setOffsetY(float offsetY) {
      this.offsetY = offsetY;
   }

   /**
    * Compares heights from the last layout, so it is false before the first drawContent.
    */
   public final boolean isContentTall() {
      return this.contentHeight > this.availableHeight;
   }
}
