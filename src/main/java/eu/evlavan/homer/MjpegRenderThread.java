/*
 * Draws an MJPEG stream onto a SurfaceView's surface on its own thread. While view.streaming is
 * true and the surface is ready, it reads a frame from view.stream and locks the canvas. It then
 * picks a destination rectangle from view.displayMode and the view size, and draws the frame over
 * black, optionally with an fps label. The holder object is the lock shared with setSize, so the
 * size can't change while a frame is laid out. A read error clears view.streaming and ends the
 * loop.
 */
package eu.evlavan.homer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class MjpegRenderThread extends Thread {
    /**
     * Last rendered fps label; it is rebuilt about once a second and drawn on every frame in
     * between.
     */
    private Bitmap fpsOverlay = null;

    final MjpegView view;
    private SurfaceHolder holder;

    /**
     * Frames drawn since lastFpsTime, reset whenever a new label is rendered.
     */
    private int frameCounter = 0;
    private long lastFpsTime;

    public MjpegRenderThread(MjpegView view, SurfaceHolder holder) {
        this.view = view;
        this.holder = holder;
    }

    public void setSize(int w, int h) {
        // This uses the same lock as the drawing block, so a frame uses either the old size or the
        // new one, never a mix.
        synchronized (holder) {
            view.viewWidth = w;
            view.viewHeight = h;
        }
    }

    public void run() {
        Canvas c = null;
        Bitmap bm = null;
        int width;
        int height;
        Rect destRect = null;
        Bitmap fpsBitmap = null;
        Paint p = new Paint();
        lastFpsTime = System.currentTimeMillis();

        while (view.streaming) {

			// If the surface isn't ready, the pass does nothing and the loop checks again.
			if (view.surfaceReady) {
				// The frame is read before the canvas and the holder are locked, so that setSize
				// never waits on the network.
				try {
					bm = view.stream.readFrame();
				} catch (IOException e) {
					// the stream ended or broke
					view.streaming = false;
					break;
				}
				// a frame that does not decode is skipped
				if (bm == null) {
					continue;
				}
				try {
					c = holder.lockCanvas();

					synchronized (holder) {
							width = bm.getWidth();
							height = bm.getHeight();

                            if (view.displayMode == 4) {
                                // fit the frame into the view keeping its aspect ratio, centered
                                float aspect = ((float) width) / height;
                                int sdwidth = view.viewWidth;
                                int sdheight = view.viewHeight;
                                int offsetwidth, offsetheight;

                                int neww = sdwidth;
                                int newh = (int) (sdwidth / aspect);

                                // Example: the same frame in a 1920x1080 view would need height
                                // 1440, so the height becomes 1080 and the width 1440, centered at
                                // x offset 240.
                                if (newh > sdheight) {
                                    newh = sdheight;
                                    neww = (int) (sdheight * aspect);
                                }

                                offsetwidth = sdwidth / 2 - neww / 2;
                                offsetheight = sdheight / 2 - newh / 2;

                                destRect = new Rect(offsetwidth, offsetheight, neww + offsetwidth, newh + offsetheight);
                            } else {
                                if (view.displayMode == 8) {
                                    // This mode stretches the frame over the whole view and
                                    // ignores its aspect ratio.
                                    destRect = new Rect(0, 0, view.viewWidth, view.viewHeight);
                                } else {
                                    destRect = null;
                                }
                            }

                            // Black fill clears the previous frame, so the bars beside a fitted
                            // frame stay black.
                            c.drawColor(Color.BLACK);
                            c.drawBitmap(bm, null, destRect, p);

                            if (view.showFps) {
                                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                                if (fpsOverlay != null) {
                                    int overlayX, overlayY;
                                    // Bit 1 of overlayPosition puts the label on the frame's top
                                    // edge, otherwise on its bottom; bit 8 puts it on the left
                                    // edge, otherwise on the right.
                                    if ((view.overlayPosition & 1) == 1) {
                                        overlayY = destRect.top;
                                    } else {
                                        overlayY = destRect.bottom - fpsOverlay.getHeight();
                                    }
                                    if ((view.overlayPosition & 8) == 8) {
                                        overlayX = destRect.left;
                                    } else {
                                        overlayX = destRect.right - fpsOverlay.getWidth();
                                    }
                                    // The label drawn is the one rendered last time, so during the
                                    // first second no label appears.
                                    c.drawBitmap(fpsOverlay, overlayX, overlayY, null);
                                }
                                p.setXfermode(null);

                                this.frameCounter++;
                                // Example: 25 frames within a second produce "25fps", and counting
                                // restarts from zero.
                                if (System.currentTimeMillis() - this.lastFpsTime >= 1000) {
                                    String text = String.valueOf(this.frameCounter) + "fps";
                                    this.frameCounter = 0;
                                    this.lastFpsTime = System.currentTimeMillis();
                                    Paint paint = view.paint;
                                    Rect bounds = new Rect();
                                    paint.getTextBounds(text, 0, text.length(), bounds);
                                    // One pixel of padding on each side around the text bounds.
                                    int boxWidth = bounds.width() + 2;
                                    int boxHeight = bounds.height() + 2;
                                    fpsBitmap = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
                                    Canvas temp = new Canvas(fpsBitmap);
                                    // The shared view.paint is left set to textColor after this.
                                    paint.setColor(view.backgroundColor);
                                    temp.drawRect(0.0F, 0.0F, boxWidth, boxHeight, paint);
                                    paint.setColor(view.textColor);
                                    // Shifting x by -bounds.left puts the glyphs one pixel in from
                                    // the edge. Subtracting half of ascent plus descent (ascent is
                                    // negative) centers the text vertically in the box.
                                    temp.drawText(text, -bounds.left + 1, boxHeight / 2 - (paint.ascent() + paint.descent()) / 2f + 1f, paint);
                                    fpsOverlay = fpsBitmap;
                                }
                            }
					}
				} finally {
					// Unlocking in finally posts the canvas even when drawing throws, so the
					// surface isn't left locked.
					if (c != null) holder.unlockCanvasAndPost(c);
				}

			}
		}
	}
}
