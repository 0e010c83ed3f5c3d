package eu.evlavan.homer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view that shows an MJPEG stream. Drawing happens on MjpegRenderThread, created in the
 * constructor and again when the surface comes back; it starts with the surface once a stream is set.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

    //Render thread
    private MjpegRenderThread drawThread;

    private Context context;

    //Flag surface
    volatile boolean surfaceReady = false;


public MjpegView(Context _context, AttributeSet attrs) {
        super(_context, attrs);

        context = _context;
        holder = getHolder();
        holder.addCallback(this);
        drawThread = new MjpegRenderThread(this, holder);

        setFocusable(true);

        paint = new Paint();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(12);
        paint.setTypeface(Typeface.DEFAULT);
        textColor = Color.WHITE;
        backgroundColor = Color.BLACK;
        overlayPosition = 6;
        displayMode = 4;
        // Before layout these are 0. The real size reaches the draw thread through surfaceChanged.
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
}

MjpegFrameReader stream = null;
boolean showFps = false;
volatile boolean streaming = false;

@Override
public void surfaceChanged(SurfaceHolder _holder, int _format, int _width, int _height) {
    drawThread.setSize(_width, _height);
}

@Override
public void surfaceCreated(SurfaceHolder _holder) {
    surfaceReady = true;
    // A thread runs only once: the one ended by surfaceDestroyed is replaced.
    if (drawThread == null) {
        drawThread = new MjpegRenderThread(this, holder);
    }
    if (stream != null) {
        streaming = true;
        drawThread.start();
    }
}

@Override
public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    // streaming is cleared before the join, which then waits until the draw thread ends.
    streaming = false;

    boolean retry = true;
    // An interrupted join is retried, so this blocks until the thread has finished.
    while(retry && null != drawThread) {
        try {
            drawThread.join();
            retry = false;
        } catch (InterruptedException e) {
            //we will try it again and again...
        }
    }

    drawThread = null;
}

    Paint paint;
    int textColor;
    int backgroundColor;
    private SurfaceHolder holder;
    int viewWidth;
    int viewHeight;
    int overlayPosition;
    int displayMode;
}
