/*
 * Render loop that runs while view.running is set. Each pass takes a frame from one of three
 * sources on the MjpegView: a fixed bitmap, a stream's readFrame, or streamSource.fetchSnapshot.
 * The frame is drawn into the rectangle from view.getFrameRect on the SurfaceHolder's canvas. The
 * scaled size is cached and recomputed only when the frame size changes or setFrameSize resets it,
 * and both paths lock on the holder. Exceptions map to status codes passed to view.notifyStatus,
 * and repeated IO or other failures end the loop.
 */
package com.miravel.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Continuously decodes frames and draws them onto the surface.
 */
public final class MjpegThread extends Thread {
	
	/**
	 * -1 marks the cached scaled size as stale, which forces a view.scaledSize call on the next
	 * drawn frame.
	 */
	private int scaledWidth = -1;
	private int scaledHeight = -1;
	private int frameWidth = -1;
	private int frameHeight = -1;
	/**
	 * Starts true and is only ever set to true, so every frame is scaled.
	 */
	private boolean forceScale = true;
	
	final MjpegView view;
	
	private SurfaceHolder holder;
	private long lastFrameTime;
	private int pendingCount = 0;
	private int failureCount = 0;
	
	private Handler handler = new Handler();
	private Runnable stopTask = new ThreadStopper(this);
	
	public MjpegThread(MjpegView mjpegView, SurfaceHolder surfaceHolder) {
		view = mjpegView;
		holder = surfaceHolder;
	}

	public final void setFrameSize(int width, int height){
		synchronized(holder){
			view.viewWidth = width;
			view.viewHeight = height;
			// Resetting scaledWidth makes the render loop recompute the scaled size against the
			// new view dimensions.
			scaledWidth = -1;
		}
	}
	
	public final void run() {
		view.drawTime();
		
		lastFrameTime = System.currentTimeMillis();
		PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
		
		// the last frame is kept between iterations
		Bitmap readBmp = null;
		
		Paint paint = new Paint();
		
		// While the surface is not ready or a stop is requested, the loop keeps polling these
		// flags until running is cleared.
		while (view.running) {
			if (view.surfaceReady && !view.stopRequested) {
				
				try { 
					// counted once, so a frame set meanwhile is not marked as drawn
					int frameCount = view.frameCount;
					
					// Sources are checked in order: a fixed frame wins over a stream, and a stream
					// wins over the snapshot poller.
					if(view.frame != null){
						//file -- single frame
						if (frameCount != view.frameIndex) {
							readBmp = view.frame;
						}
						
					} else if(view.stream != null){
						//mjpeg
						readBmp = view.stream.readFrame();
						
					} else if (view.streamSource != null) {
						//image poller
						readBmp = view.streamSource.fetchSnapshot();
					}
					
					// A fixed frame is drawn once per frameCount change; stream and snapshot
					// frames are drawn every time one is returned.
					boolean doDraw = readBmp!=null && ( view.frame==null || view.frameIndex != frameCount );
					if (doDraw) {
						Canvas canvas = null;
						view.frameIndex = frameCount;
						
						// lockCanvas can return null, in which case the frame is skipped but
						// frameIndex has already advanced.
						canvas = holder.lockCanvas();
						
						if(canvas != null){
						
							synchronized (holder) {
								
								//figure out if the bitmap should be scaled or used as-is
								int iWidth = readBmp.getWidth();
								int iHeight = readBmp.getHeight();
								
								// Recomputes on first use, after setFrameSize, or when the
								// incoming frame's dimensions differ from the previous frame's.
								if(scaledWidth < 0 || scaledHeight < 0 || iWidth != frameWidth || iHeight != frameHeight){ 
									
									int[] scaledSize = view.scaledSize(iWidth, iHeight);
									scaledWidth = scaledSize[0];
									scaledHeight = scaledSize[1];
									frameWidth = iWidth;
									frameHeight = iHeight;
								} 
								
								// Scaling also applies when a frame exceeds 85% of the view; for a
								// 1000-pixel view the limit is 850, so a 900-pixel-wide frame is
								// scaled.
								if (forceScale || iWidth > Math.floor(0.85 * view.viewWidth) || iHeight > Math.floor( 0.85 * view.viewHeight)) {
								
									forceScale = true;
									readBmp = Bitmap.createScaledBitmap(readBmp, scaledWidth, scaledHeight, false);
								
								}
								
								// A successful draw resets the consecutive-failure count shared by
								// the IO and generic handlers.
								failureCount = 0;
								Rect newRect = view.getFrameRect(scaledWidth, scaledHeight);
								
								canvas.drawColor(Color.BLACK);
								canvas.drawBitmap(readBmp, null, newRect, paint);
								view.notifyFrame();
							}
						}
						
						if (canvas != null) {
							// Posts the canvas outside the holder lock, and only when one was
							// obtained.
							holder.unlockCanvasAndPost(canvas);
						}
						
					}
					
				} catch (OptionsNotSetException e) {
					// Missing options or bad credentials stop the loop at once, with status 4 or
					// 2.
					failureCount++;
					view.notifyStatus(4);
					view.running = false;
					
				} catch (InvalidAuthException e) {
					failureCount++;
					view.notifyStatus(2);
					view.running = false;
					
				} catch (OutOfMemoryError e) {
					// Running out of memory stops the loop immediately with status 7.
					view.notifyStatus(7);
					view.running = false;
					
				} catch (IOException e) {
					view.drawTime();
					failureCount++;
					view.drawTime();
					// IO errors are tolerated until 20 occur with no successful draw in between.
					if (failureCount >= 20) {
						view.notifyStatus(5);
						view.running = false;
					}
					
				} catch (Exception e) {
					failureCount++;
					// Other exceptions allow up to 30 failures before status 5, and they count
					// together with IO failures.
					if (failureCount >= 30) {
						view.notifyStatus(5);
						view.running = false;
					}
					
				}
				
			}
			
		}
		
		// Removes any pending ThreadStopper post on the way out.
		handler.removeCallbacks(stopTask); 
	}
}
