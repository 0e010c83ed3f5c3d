/*
 * Background loop that calls the attached view's renderFrame while in the rendering state and
 * otherwise only sleeps. Frame rate targets are 5 fps when idle and 40 fps when active, with each
 * frame's own duration subtracted from the sleep.
 */
package eu.evlavan.homer.ui;

import eu.evlavan.homer.FpsCounter;

public final class RenderThread extends Thread {
   // 1 = rendering, 2 = paused, 3 = stopped
   public volatile int state = 2;
   private PanelsView view;
   private long lastFrameDuration;
   private int targetFps = 5;
   private final FpsCounter frameTimer;

   public RenderThread() {
      this.frameTimer = new FpsCounter("Render");
   }

   public final void setIdleFps() {
      this.targetFps = 5;
   }

   /**
    * Must be called before resumeRendering, since the loop renders through this view.
    */
   public final void attachView(PanelsView view) {
      this.view = view;
      this.frameTimer.setLogEnabled(Boolean.valueOf(true));
   }

   public final void setActiveFps() {
      this.targetFps = 40;
      // Interrupting ends an idle sleep of up to a second at once; the loop swallows the exception
      // and carries on at the new rate.
      this.interrupt();
   }

   public final void pauseRendering() {
      this.state = 2;
   }

   public final void resumeRendering() {
      this.state = 1;
   }

   @Override
   public final void run() {
      long lastFrameTime = System.currentTimeMillis();

      this.setPriority(Thread.MAX_PRIORITY);

      while(this.state != 3) {
         if(this.state == 1) {
            this.frameTimer.lap();
            long elapsed = System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            this.view.renderFrame(elapsed);
            this.lastFrameDuration = this.frameTimer.recordFrame();
         }

         // At 40 fps a 10 ms frame leaves 25 - 10 = 15 ms of sleep. A negative result becomes no
         // sleep while rendering and one second while paused.
         long sleepTime = 1000 / this.targetFps - this.lastFrameDuration;
         if(sleepTime < 0L) {
            if(this.state == 1) {
               sleepTime = 0L;
            } else {
               sleepTime = 1000L;
            }
         }

         try {
            Thread.sleep(sleepTime);
         } catch (InterruptedException e) {
            ;
         }
      }

   }
}
