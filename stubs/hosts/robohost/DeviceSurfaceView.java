package robohost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Part of the start and the tests, not app code: the surface of android.view.SurfaceView, which
 * Robolectric's SurfaceView leaves out (its holder never calls back and lockCanvas gives null).
 * As on a device: attached to a window the surface is created (surfaceCreated), each layout of a
 * new size changes it (surfaceChanged, RGBA_8888, the view's size), detached it is destroyed
 * (surfaceDestroyed), all on the main thread; lockCanvas, from any thread, gives a canvas on a
 * bitmap of the surface's size from surfaceCreated until surfaceDestroyed returns. The view punches a hole in the window
 * where it lies (dispatchDraw clears it), so a picture of the screen puts the surface under the window
 * (Device.png). Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    @RealObject
    SurfaceView view;

    private final Holder holder = new Holder();
    private boolean listening;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (!listening) {
            listening = true;
            view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> holder.size(r - l, b - t));
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    holder.destroy();
                }
            });
        }
        holder.create(view.getWidth(), view.getHeight());
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /** What the surface shows now (the last canvas posted), or null. */
    public Bitmap getShown() {
        return holder.shown;
    }

    /** How many pictures were posted to the surface. */
    public int getPosted() {
        return holder.posted;
    }

    final class Holder implements SurfaceHolder {
        private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
        private volatile boolean exists;
        private volatile int width;
        private volatile int height;
        private volatile Bitmap shown;
        private volatile int posted;
        private Bitmap drawing;

        void create(int w, int h) {
            if (exists) return;
            exists = true;
            // as on a device, a surface made at a size can be drawn on from surfaceCreated on
            if (w > 0 && h > 0) {
                width = w;
                height = h;
            }
            for (Callback c : callbacks) c.surfaceCreated(this);
            if (w > 0 && h > 0) {
                for (Callback c : callbacks) c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
            }
        }

        void size(int w, int h) {
            if (!exists || w <= 0 || h <= 0 || (w == width && h == height)) return;
            width = w;
            height = h;
            for (Callback c : callbacks) c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
        }

        void destroy() {
            if (!exists) return;
            // as on a device, the surface can be drawn on until surfaceDestroyed returns
            for (Callback c : callbacks) c.surfaceDestroyed(this);
            exists = false;
            width = 0;
            height = 0;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public synchronized Canvas lockCanvas() {
            if (!exists || width <= 0 || height <= 0) return null;
            drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            shown = drawing;
            posted++;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
