/*
 * ImageView that, after drawing its image, overlays a non-empty label as dark text in a
 * translucent white rounded box at its top-left corner. All sizes scale with layoutSize's unit
 * width and height.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image that draws its label in a rounded box.
 */
public class CellImage extends ImageView {
    private final Paint textPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private String label;
    private RectF textBounds;
    private LayoutSize layoutSize;

    public CellImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xff222222);
        textPaint.setAntiAlias(true);
        backgroundPaint.setColor(0xb0ffffff);
        backgroundPaint.setAntiAlias(true);
        textBounds = new RectF();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label != null && label.length() > 0) {
            // With unitWidth 100 and unitHeight 100: text size 20, left 5, top 6, padding 4,
            // margin 20. The box spans x 7 to textWidth+15 and y 6 to 34, and the baseline sits at
            // (11, 26).
            float textSize = layoutSize.unitWidth / 5;
            int left = (int) (layoutSize.unitWidth * 0.05);
            int top = (int) (layoutSize.unitHeight * 0.06);
            int padding = (int) (textSize * 0.2);
            int margin = (int) textSize;
            textPaint.setTextSize(textSize);
            float textWidth = textPaint.measureText(label);
            textBounds.set(
                    left + 2,
                    margin + top - textSize,
                    textWidth + (left + 2) + padding * 2,
                    margin + top + padding * 2
            );
            // The corner radius is 7% of the unit width.
            canvas.drawRoundRect(
                    textBounds,
                    (int) (layoutSize.unitWidth * 0.07),
                    (int) (layoutSize.unitWidth * 0.07),
                    backgroundPaint
            );
            canvas.drawText(label, left + 2 + padding, margin + top, textPaint);
        }
    }
}
