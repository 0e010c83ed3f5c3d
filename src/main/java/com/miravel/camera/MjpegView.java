/*
 * Displays frames from an MjpegInputStream, a SnapshotFetcher or frames pushed in through
 * setFrame. An MjpegThread that this view creates and restarts draws them on a SurfaceView. The
 * view and the thread share package-visible state: the current frame and its count, the stream and
 * source, the view size and surface readiness. startPlayback needs at least one frame source.
 * stopPlayback joins the thread and closes the sources, and surfaceDestroyed calls it so rendering
 * ends along with the surface.
 */
package com.miravel.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A view manager that renders a series of bitmaps from an input stream.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback
{
  /**
   * Tells whether the render thread has been started.
   */
  public volatile boolean running = false;
  /**
   * A listener to get status updates of the background thread.
   */
  private StatusListener statusListener;
  /**
   * A listener to get notified of each drawn frame.
   */
  private EventListener frameListener;
  /**
   * Requests that the thread be paused.
   */
  private boolean paused = false;
  /**
   * Used to render the MJPEG frames.
   */
  public MjpegThread streamThread;
  /**
   * The mode that shall be used when rendering the MJPEG stream.
   */
  private int scaleMode;
  /**
   * A paint object used to render text.
   */
  private Paint paint;
  /**
   * The color of the text overlay.
   */
  private int textColor;
  /**
   * The font size of the text overlay.
   */
  private int fontSize;
  /**
   * An input stream from which MJPEG frames are read.
   */
  MjpegInputStream stream = null;
  /**
   * Requests the thread to be stopped.
   */
  public boolean stopRequested = false;
  /**
   * Used to indicate the SurfaceView is visible.
   */
  boolean surfaceReady = false;
  /**
   * The width of the SurfaceView.
   */
  int viewWidth;
  /**
   * The height of the SurfaceView.
   */
  int viewHeight;
  /**
   * The latest frame.
   */
  volatile Bitmap frame = null;
  /**
   * The number of frames received.
   */
  volatile int frameCount = 0;
  /**
   * The current video feed frame index.
   */
  int frameIndex = -1;
  /**
   * The color to use when drawing the surface background.
   */
  private int backgroundColor;
  /**
   * An alternative source of frames.
   */
  SnapshotFetcher streamSource;
  /**
   * Tells whether this view is suspended.
   */
  private boolean suspended;

  /**
   * Launches the background thread that draws the frames to create a video feed from the camera.
   *
   * @param ctx The context to use for getting resources.
   * @param as  The set of attributes to use to customize the view.
   */
  @SuppressWarnings("unused")
  public MjpegView(Context ctx, AttributeSet as)
  {
    super(ctx, as);

    initView();
  }

  /**
   * Launches the background thread that draws the frames to create a video feed from the camera.
   *
   * @param ctx The context to use for getting resources.
   */
  @SuppressWarnings("unused")
  public MjpegView(Context ctx)
  {
    super(ctx);

    initView();
  }

  /**
   * Scales a frame of the given size to fit the view, keeping its aspect ratio,
   * and returns the right and bottom edges of the centred frame.
   *
   * @param frameWidth  The width of the frame.
   * @param frameHeight The height of the frame.
   * @return The right and bottom edges.
   */
  int[] getFrameEnd(int frameWidth, int frameHeight)
  {
    // Example: a 400x200 frame in an 800x600 view has aspect 2, so at full width its height is
    // 400, which fits.
    float aspect = (float) frameWidth / frameHeight;

    int width = viewWidth;

    int height = (int) (viewWidth / aspect);

    // A frame too tall at full width is fitted to the view height instead: 100x200 gives height
    // 1600, so the size becomes 300x600.
    if (height > viewHeight)
    {
      height = viewHeight;

      width = (int) (viewHeight * aspect);
    }

    // Each edge adds the centring offset, so 300x600 centred in 800x600 ends at 550 and 600.
    return new int[]{width + (viewWidth / 2 - width / 2), height + (viewHeight / 2 - height / 2)};
  }

  /**
   * Scales a frame of the given size to fit the view, keeping its aspect ratio,
   * and returns the scaled width and height.
   *
   * @param frameWidth  The width of the frame.
   * @param frameHeight The height of the frame.
   * @return The scaled width and height.
   */
  int[] scaledSize(int frameWidth, int frameHeight)
  {
    // Reuses getFrameRect, so this size always agrees with the destination rectangle.
    Rect frame = getFrameRect(frameWidth, frameHeight);

    return new int[]{frame.width(), frame.height()};
  }

  /**
   * Scales a frame of the given size to fit the view, keeping its aspect ratio,
   * and returns the rectangle of the centred frame.
   *
   * @param frameWidth  The width of the frame.
   * @param frameHeight The height of the frame.
   * @return The destination rectangle.
   */
  Rect getFrameRect(int frameWidth, int frameHeight)
  {
    float aspect = (float) frameWidth / frameHeight;

    int width = viewWidth;

    int height = (int) (viewWidth / aspect);

    if (height > viewHeight)
    {
      height = viewHeight;

      width = (int) (viewHeight * aspect);
    }

    // Centring offsets: 400x200 in 800x600 gives left 0 and top 100, so the rectangle runs from
    // 0,100 to 800,500.
    int left = viewWidth / 2 - width / 2;

    int top = viewHeight / 2 - height / 2;

    return new Rect(left, top, width + left, height + top);
  }

  /**
   * Initializes the constructors and sets defaults for class fields.
   */
  private void initView()
  {
    SurfaceHolder holder = getHolder();

    holder.addCallback(this);

    // The thread is created here but started only by startPlayback; the holder callback added
    // above reports surface events to this view.
    streamThread = new MjpegThread(this, holder);

    setFocusable(true);

    paint = new Paint();

    paint.setTextAlign(Paint.Align.LEFT);

    paint.setTextSize(12);

    paint.setTypeface(Typeface.DEFAULT);

    textColor = Color.WHITE;

    backgroundColor = Color.BLACK;

    fontSize = 6;

    scaleMode = 1;

    // Read during construction, before layout, when a view's size is normally still zero; this
    // class does not update these fields later.
    viewWidth = getWidth();

    viewHeight = getHeight();
  }

  /**
   * Used to notify {@link #frameListener} of a drawn frame.
   */
  public final void notifyFrame()
  {
    if (frameListener != null)
    {
      frameListener.onComplete();
    }
  }

  /**
   * Used to notify {@link #statusListener} of error status.
   *
   * @param status The status code.
   */
  public final void notifyStatus(final int status)
  {
    if (statusListener != null)
    {
      statusListener.onStatus(status);
    }
  }

  /**
   * Used to set a frame to be drawn by the thread started with {@link #startPlayback()}.
   *
   * @param newFrame The newFrame to set as the current frame.
   */
  public final void setFrame(Bitmap newFrame)
  {
    // Null frames are ignored and leave the count unchanged.
    if (newFrame != null)
    {
      // the frame is set before it is counted, so the render thread never counts the old one as new
      frame = newFrame;

      frameCount++;
    }
  }

  /**
   * Used to set a stream of data from which Mjpeg frames can be obtained and rendered.
   *
   * @param mStream The input stream with which to get the video frames.
   */
  public final void setStream(MjpegInputStream mStream)
  {
    stream = mStream;
  }

  /**
   * Sets a listener that will keep track of status updates from the
   * background render thread.
   *
   * @param listener The listener for keeping track of status updates.
   */
  public final void setStatusListener(StatusListener listener)
  {
    statusListener = listener;
  }

  /**
   * Sets an event listener that will get notified each time a frame has been drawn.
   *
   * @param listener The event listener.
   */
  public final void setFrameListener(final EventListener listener)
  {
    frameListener = listener;
  }

  /**
   * Suspends or resumes this view.
   *
   * @param value A boolean to suspend or resume this view.
   */
  public final void setSuspended(final boolean value)
  {
    this.suspended = value;
  }

  /**
   * Starts the render thread if there is something to render.
   * If video is already playing, then this function
   * does nothing. A thread that was stopped is replaced by a new one.
   */
  public final void startPlayback()
  {
    // There must be something to draw, and a view that is already playing is left alone.
    if ((stream != null || streamSource != null || frame != null) && !running)
    {
      // Set before the start, so a second call in the meantime does nothing.
      running = true;

      // A Java thread can be started only once, so a thread that has already run is replaced by a
      // fresh MjpegThread on the same holder.
      if (streamThread.getState() != Thread.State.NEW)
      {
        streamThread = new MjpegThread(this, getHolder());
      }

      streamThread.start();
    }
  }

  /**
   * Shuts down the thread if one is running.
   *
   * @see #startPlayback()
   */
  public final void stopPlayback()
  {
    // Cleared before joining, since join blocks until the render thread ends.
    running = false;

    boolean retry = true;

    // An InterruptedException or IOException is swallowed, and the join and cleanup are tried
    // again.
    while (retry)
    {
      try
      {
        streamThread.join();

        retry = false;

        running = false;

        if (stream != null)
        {
          stream.close();
        }

        if (streamSource != null)
        {
          // disconnect is static, so it is called on the SnapshotFetcher class rather than through
          // streamSource.
          SnapshotFetcher.disconnect();
        }
      }
      catch (InterruptedException | IOException e)
      {
      }
    }

    // Interrupting a thread that has already ended need not have any effect.
    streamThread.interrupt();
  }

  /**
   * Marks a point in the render loop; nothing is timed.
   */
  final void drawTime()
  {
  }

  /**
   * Closes and drops the MJPEG input stream.
   */
  final void cleanupStream()
  {
    try
    {
      // Expects stream to be set; a failed close is ignored, and the field is cleared either way.
      stream.close();
    }
    catch (IOException e)
    {
    }

    stream = null;
  }

  /**
   * Disconnects and drops the snapshot source.
   */
  final void cleanupStreamSource()
  {
    try
    {
      // Errors from disconnect are ignored, and the source is dropped either way.
      SnapshotFetcher.disconnect();
    }
    catch (IOException e)
    {
    }

    streamSource = null;
  }

  /**
   * Clears the pause request.
   */
  public final void unpause()
  {
    paused = false;
  }

  /**
   * Sets the scaling mode to stretch the view.
   */
  public final void setRenderMode()
  {
    scaleMode = 4;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    // Passes the new surface size to the render thread; viewWidth and viewHeight are not changed
    // here.
    streamThread.setFrameSize(width, height);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    surfaceReady = true;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // Cleared first; then stopPlayback joins the render thread, so that thread has ended by the
    // time this callback returns.
    surfaceReady = false;
    stopPlayback();
  }
}
