package eu.evlavan.homer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import eu.evlavan.homer.CellEditDialogs;
import eu.evlavan.homer.CellItem;
import eu.evlavan.homer.CellSetting;
import eu.evlavan.homer.ConnectionStore;
import eu.evlavan.homer.DialController;
import eu.evlavan.homer.MapCache;
import eu.evlavan.homer.core.ItemListener;
import eu.evlavan.homer.core.SessionCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The panels screen (R.layout.panels, id panelsView). Each shown panel is a page drawn by its own
 * PanelRenderer, whose x origin is the page index times the view width; the page on screen is the
 * one whose renderers are shifted by -index * width. RenderThread calls renderFrame, which advances
 * the tweens and draws the background, the page with its neighbours and the page dots.
 * The tween value (0..100) is the labels progress: label alpha, title band and row gap.
 */
public class PanelsView extends SurfaceView implements SurfaceHolder.Callback, SessionCallbacks, ItemListener {
   /**
    * Tween type of the labels progress (PanelsViewPropertyAccessor).
    */
   static final int TWEEN_PROGRESS = 1;
   /**
    * Tween types of a renderer's offsets (PanelRendererPropertyAccessor).
    */
   static final int TWEEN_OFFSET_X = 1;
   static final int TWEEN_OFFSET_Y = 2;
   /**
    * Tween durations are in seconds, the unit renderFrame feeds to the TweenManager.
    */
   static final float LABELS_TWEEN_SECONDS = 0.3F;
   static final long TICK_MS = 1000L;
   /**
    * A cell dialog left untouched this long is closed by onTimerTick.
    */
   static final long DIALOG_IDLE_MS = 10000L;

   static {
      Tween.registerAccessor(PanelsView.class, new PanelsViewPropertyAccessor());
      Tween.registerAccessor(PanelRenderer.class, new PanelRendererPropertyAccessor());
   }

   private MapCache resourceManager;
   private DialController panelController;
   private ConnectionStore connectionManager;
   private final TweenManager tweenManager = new TweenManager();
   private final PageIndicator indicator;
   /**
    * One renderer per entry of panelController.getVisibleList(), in the same order. Read by the
    * render thread, so every access is synchronized on the list.
    */
   private final List<PanelRenderer> pages = new ArrayList<PanelRenderer>();
   private final Object surfaceLock = new Object();
   private RenderThread renderThread;
   private Timer timer;
   private boolean surfaceReady;
   private boolean labelsShown = true;
   private float tweenValue = 100.0F;
   private int currentPage;
   /**
    * Set while a finger is down; the render thread stays at the active rate meanwhile.
    */
   boolean touching;

   public PanelsView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.indicator = new PageIndicator(context);
      this.getHolder().addCallback(this);
   }

   public final void setResourceManager(MapCache resourceManager) {
      this.resourceManager = resourceManager;
   }

   public final void setPanelController(DialController panelController) {
      this.panelController = panelController;
      panelController.setListener(this);
   }

   public final void setConnectionManager(ConnectionStore connectionManager) {
      this.connectionManager = connectionManager;
   }

   /**
    * Tweens the labels progress to 100 (shown) or 0 (hidden). The renderers switch their layout
    * mode too, so that hitTest matches what is drawn.
    */
   public final void toggleLabels() {
      this.labelsShown = !this.labelsShown;
      synchronized(this.pages) {
         for(PanelRenderer page : this.pages) {
            page.setNextCompact(!this.labelsShown);
         }
      }

      synchronized(this.tweenManager) {
         this.tweenManager.killTarget(this, TWEEN_PROGRESS);
         Tween.to(this, TWEEN_PROGRESS, LABELS_TWEEN_SECONDS).target(this.labelsShown ? 100.0F : 0.0F).start(this.tweenManager);
      }

      if(this.renderThread != null) {
         this.renderThread.setActiveFps();
      }
   }

   public final boolean areLabelsShown() {
      return this.labelsShown;
   }

   public final float getTweenValue() {
      return this.tweenValue;
   }

   public final void setTweenValue(float tweenValue) {
      this.tweenValue = tweenValue;
   }

   /**
    * Shows the page of the given panel and selects it in the controller. null, or a panel no
    * longer shown, keeps the selected panel if it is still shown, else takes the first one.
    */
   public final void showPanel(CellItem item) {
      if(this.panelController == null) {
         return;
      }

      ArrayList list = this.panelController.getVisibleList();
      if(item == null || !list.contains(item)) {
         CellItem selected = this.panelController.getSelectedItem();
         if(selected != null && list.contains(selected)) {
            item = selected;
         } else if(list.size() > 0) {
            item = (CellItem)list.get(0);
         } else {
            item = null;
         }
      }

      if(!this.pagesMatch(list)) {
         this.rebuildPages(list);
      }

      int index = item == null ? 0 : list.indexOf(item);
      this.currentPage = index;
      this.placePages();
      this.panelController.setSelectedItem(item);
   }

   /**
    * Shows page i of the visible list, the order of DialController.getVisibleNames.
    */
   public final void select(int index) {
      if(this.panelController == null) {
         return;
      }

      ArrayList list = this.panelController.getVisibleList();
      if(index >= 0 && index < list.size()) {
         this.showPanel((CellItem)list.get(index));
      }
   }

   /**
    * Starts the render thread and the housekeeping timer. Frames are drawn once the surface exists.
    */
   public final void resume() {
      if(this.renderThread == null) {
         this.renderThread = new RenderThread();
         this.renderThread.attachView(this);
         this.renderThread.start();
      }

      synchronized(this.surfaceLock) {
         if(this.surfaceReady) {
            this.renderThread.resumeRendering();
         }
      }

      if(this.timer == null) {
         this.timer = new Timer();
         this.timer.schedule(new ViewTickTask(this), TICK_MS, TICK_MS);
      }
   }

   /**
    * Stops the render thread and the timer, commits a value turned on the dial and closes an open
    * cell dialog.
    */
   public final void pause() {
      if(this.renderThread != null) {
         this.renderThread.state = 3;
         this.renderThread = null;
      }

      if(this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

      if(this.panelController != null) {
         this.panelController.commitActiveValue();
      }

      if(CellEditDialogs.activeDialog != null) {
         CellEditDialogs.activeDialog.dismiss();
         CellEditDialogs.activeDialog = null;
      }
   }

   /**
    * Drops the pages, the page on screen and any running tween.
    */
   public final void reset() {
      synchronized(this.pages) {
         this.pages.clear();
      }

      synchronized(this.tweenManager) {
         this.tweenManager.killAll();
      }

      this.currentPage = 0;
      this.indicator.setPageCount(0);
      this.indicator.setCurrentPage(0);
   }

   /**
    * Called by RenderThread with the time since the previous frame.
    */
   public final void renderFrame(long elapsedMs) {
      synchronized(this.tweenManager) {
         this.tweenManager.update((float)elapsedMs / 1000.0F);
      }

      synchronized(this.surfaceLock) {
         if(!this.surfaceReady) {
            return;
         }

         SurfaceHolder holder = this.getHolder();
         Canvas canvas = holder.lockCanvas();
         if(canvas == null) {
            return;
         }

         try {
            this.drawFrame(canvas);
         } finally {
            holder.unlockCanvasAndPost(canvas);
         }
      }
   }

   private void drawFrame(Canvas canvas) {
      canvas.drawColor(Color.BLACK);
      if(this.resourceManager != null) {
         Bitmap background = this.resourceManager.getBackground();
         if(background != null) {
            canvas.drawBitmap(background, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
         }
      }

      float progress = this.tweenValue;
      synchronized(this.pages) {
         // The page on screen and its neighbours, which come into view while swiping.
         for(int index = this.currentPage - 1; index <= this.currentPage + 1; ++index) {
            if(index >= 0 && index < this.pages.size()) {
               PanelRenderer page = this.pages.get(index);
               page.drawContent(canvas, progress);
               page.drawClock(canvas, progress);
            }
         }
      }

      this.indicator.drawIndicator(canvas);
   }

   /**
    * Run by LongPressTask on the timer's thread; the work is posted to the UI thread. A long press
    * on a slider or plus/minus cell of the page on screen puts that cell on the dial.
    */
   public final void onLongPress(final MotionEvent event) {
      final float x = event.getX();
      final float y = event.getY();
      this.post(new Runnable() {
         @Override
         public void run() {
            CellSetting cell = PanelsView.this.cellAt(x, y);
            if(cell != null && (cell.preset == 3 || cell.preset == 4)) {
               PanelsView.this.panelController.setActiveCell(cell);
            }
         }
      });
   }

   /**
    * Run by ViewTickTask on the timer's thread every TICK_MS. Drops back to the idle frame rate
    * when nothing moves, and closes a cell dialog that was left untouched.
    */
   public final void onTimerTick() {
      RenderThread thread = this.renderThread;
      if(thread != null && !this.touching) {
         boolean moving;
         synchronized(this.tweenManager) {
            moving = this.tweenManager.getRunningTweensCount() > 0;
         }

         if(!moving) {
            thread.setIdleFps();
         }
      }

      if(CellEditDialogs.activeDialog != null && System.currentTimeMillis() - CellEditDialogs.lastInteractionTime > DIALOG_IDLE_MS) {
         this.post(new Runnable() {
            @Override
            public void run() {
               AlertDialog dialog = CellEditDialogs.activeDialog;
               if(dialog != null && System.currentTimeMillis() - CellEditDialogs.lastInteractionTime > DIALOG_IDLE_MS) {
                  dialog.dismiss();
                  CellEditDialogs.activeDialog = null;
               }
            }
         });
      }
   }

   /**
    * The panel list was (re)loaded.
    */
   @Override
   public final void onStop() {
      if(this.panelController != null) {
         this.rebuildPages(this.panelController.getVisibleList());
      }

      this.showPanel(null);
   }

   /**
    * The server has no panels.
    */
   @Override
   public final void onReset() {
      this.reset();
   }

   /**
    * A cell event was acknowledged; its cell is no longer drawn dimmed from the next frame on.
    */
   @Override
   public final void onStart() {
      if(this.renderThread != null) {
         this.renderThread.setActiveFps();
      }
   }

   /**
    * OK in a cell dialog: the final value.
    */
   @Override
   public final void onItemAdded(CellSetting cell) {
      CellItem item = this.panelController.getSelectedItem();
      if(item != null) {
         this.panelController.sendCellValue(item, cell, false);
      }
   }

   /**
    * A live change in a cell dialog.
    */
   @Override
   public final void onItemRemoved(CellSetting cell) {
      CellItem item = this.panelController.getSelectedItem();
      if(item != null) {
         this.panelController.sendCellValue(item, cell, true);
      }
   }

   @Override
   public final void surfaceCreated(SurfaceHolder holder) {
      synchronized(this.surfaceLock) {
         this.surfaceReady = true;
         if(this.renderThread != null) {
            this.renderThread.resumeRendering();
         }
      }
   }

   @Override
   public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
   }

   @Override
   public final void surfaceDestroyed(SurfaceHolder holder) {
      synchronized(this.surfaceLock) {
         this.surfaceReady = false;
         if(this.renderThread != null) {
            this.renderThread.pauseRendering();
         }
      }
   }

   /**
    * Page origins depend on the width, so the pages are rebuilt for the new size.
    */
   @Override
   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      if(this.panelController != null && width != oldWidth) {
         this.rebuildPages(this.panelController.getVisibleList());
         this.placePages();
      }
   }

   /**
    * The cell of the page on screen under the point, or null.
    */
   final CellSetting cellAt(float x, float y) {
      synchronized(this.pages) {
         if(this.currentPage >= 0 && this.currentPage < this.pages.size()) {
            return this.pages.get(this.currentPage).hitTest(x, y);
         }
      }

      return null;
   }

   private boolean pagesMatch(List list) {
      synchronized(this.pages) {
         if(this.pages.size() != list.size()) {
            return false;
         }

         for(int index = 0; index < list.size(); ++index) {
            if(this.pages.get(index).model != list.get(index)) {
               return false;
            }
         }
      }

      return true;
   }

   private void rebuildPages(List list) {
      int width = this.getWidth();
      synchronized(this.pages) {
         this.pages.clear();
         for(int index = 0; index < list.size(); ++index) {
            PanelRenderer page = new PanelRenderer(this.getContext(), (CellItem)list.get(index), this.resourceManager, index * width);
            page.setNextCompact(!this.labelsShown);
            this.pages.add(page);
         }
      }

      this.indicator.setPageCount(list.size());
   }

   /**
    * Shifts every page so that currentPage is on screen.
    */
   private void placePages() {
      float offset = (float)(-this.currentPage * this.getWidth());
      synchronized(this.pages) {
         for(PanelRenderer page : this.pages) {
            synchronized(this.tweenManager) {
               this.tweenManager.killTarget(page);
            }

            page.setOffsetX(offset);
         }
      }

      this.indicator.setCurrentPage(this.currentPage);
   }
}
