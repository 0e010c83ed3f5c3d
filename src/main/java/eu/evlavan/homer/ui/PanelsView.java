/*
 * Draws and drives the panels screen. DialController supplies the visible panel list and receives
 * the selection and the cell values, while one PanelRenderer per list entry draws and hit-tests
 * its page. The pages list and the TweenManager are both locks: the render thread advances tweens
 * in renderFrame while the UI thread draws, handles touch and starts tweens, and code that needs
 * both takes pages first. A Timer that exists only between resume and pause fires the tick and the
 * long-press task, and both post their UI work back. The setters come before resume.
 */
package eu.evlavan.homer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import eu.evlavan.homer.CameraPreviewActivity;
import eu.evlavan.homer.CellEditDialogs;
import eu.evlavan.homer.CellItem;
import eu.evlavan.homer.CellSetting;
import eu.evlavan.homer.Connection;
import eu.evlavan.homer.ConnectionStore;
import eu.evlavan.homer.DialController;
import eu.evlavan.homer.MapCache;
import eu.evlavan.homer.core.CellValueListener;
import eu.evlavan.homer.core.PanelsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The panels screen (R.layout.panels, id panelsView). Each shown panel is a page drawn by its own
 * PanelRenderer, whose x origin is the page index times the view width; the page on screen is the
 * one whose renderers are shifted by -index * width. RenderThread calls renderFrame on its own
 * thread, which advances the tweens and asks for a redraw; onDraw draws the background, the page
 * with its neighbours and the page dots.
 * The tween value (0..100) is the labels progress: label alpha, title band and row gap.
 * Touch: a horizontal drag swipes between pages, a vertical one scrolls a tall page, a tap on the
 * page dots goes to the previous or next page, a tap on a cell acts by its preset (0/1 button,
 * 2 yes/no, 3 slider, 4 plus/minus, 6 camera), a long press on a slider or plus/minus cell puts it
 * on the tilt dial.
 */
public class PanelsView extends View implements PanelsListener, CellValueListener {
   /**
    * Tween type of the labels progress (PanelsViewPropertyAccessor).
    */
   static final int TWEEN_PROGRESS = 1;
   /**
    * Tween types of a renderer's offsets (PanelRendererPropertyAccessor).
    */
   static final int TWEEN_OFFSET_X = 1;
   /**
    * The vertical scroll offset, kept between getMaxScroll() and 0 by the clamps in onTouchEvent
    * and by the fling target.
    */
   static final int TWEEN_OFFSET_Y = 2;
   /**
    * Tween durations are in seconds, the unit renderFrame feeds to the TweenManager.
    */
   static final float LABELS_TWEEN_SECONDS = 0.3F;
   /**
    * Also the length of the scroll fling that starts when the finger is lifted.
    */
   static final float PAGE_TWEEN_SECONDS = 0.3F;
   /**
    * Both the first delay and the period of ViewTickTask, so the drop to the idle frame rate and
    * the dialog timeout happen at most one tick late.
    */
   static final long TICK_MS = 1000L;
   /**
    * A cell dialog left untouched this long is closed by onTimerTick.
    */
   static final long DIALOG_IDLE_MS = 30000L;
   /**
    * The preset of a camera cell, which opens CameraPreviewActivity.
    */
   public static final int PRESET_CAMERA = 6;

   static {
      // Registered once when the class loads, so the accessors exist before the first Tween.to on
      // any view or renderer.
      Tween.registerAccessor(PanelsView.class, new PanelsViewPropertyAccessor());
      Tween.registerAccessor(PanelRenderer.class, new PanelRendererPropertyAccessor());
   }

   /**
    * These three are null until their setters run. Most methods check panelController for null,
    * but onValueCommitted, onValueChanged and onLongPress assume it has been set.
    */
   private MapCache resourceManager;
   private DialController panelController;
   private ConnectionStore connectionStore;
   /**
    * Also the lock for tweenValue and for every tween call, because renderFrame updates it from
    * the render thread.
    */
   private final TweenManager tweenManager = new TweenManager();
   /**
    * Its page count and current page are kept in step with pages and currentPage by rebuildPages,
    * placePages, turnTo and reset.
    */
   private final PageIndicator indicator;
   /**
    * One renderer per entry of panelController.getVisibleList(), in the same order. Read while
    * drawing and by the render thread, so every access is synchronized on the list.
    */
   private final List<PanelRenderer> pages = new ArrayList<PanelRenderer>();
   /**
    * null while paused; keepMoving and onTimerTick then skip the frame-rate change.
    */
   private RenderThread renderThread;
   /**
    * An offscreen bitmap reused by every onDraw until the view size changes.
    */
   private Bitmap frame;
   /**
    * A daemon Timer, null while paused. ACTION_DOWN then schedules no long press.
    */
   private Timer timer;
   private boolean labelsShown = true;
   /**
    * Starts at 100, matching labelsShown true.
    */
   private float tweenValue = 100.0F;
   /**
    * An index into both pages and the visible list. It is written on the UI thread and read under
    * the pages lock by drawFrame.
    */
   private int currentPage;
   /**
    * Set while a finger is down; the render thread stays at the active rate meanwhile.
    */
   boolean touching;
   /**
    * The gesture under way: where the finger went down and was last seen, whether it became a
    * swipe (1), a scroll (2) or is still a tap (0), and the long press waiting for it.
    */
   private float downX;
   private float downY;
   private float lastX;
   private float lastY;
   /**
    * The last vertical step of a scroll, multiplied into the fling when the finger is lifted.
    */
   private float lastDeltaY;
   private int gesture;
   private LongPressTask longPress;
   /**
    * Set when a long press took effect, so the lift that follows is not also treated as a tap.
    */
   private boolean longPressed;

   public PanelsView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.indicator = new PageIndicator(context);
   }

   public final void setResourceManager(MapCache resourceManager) {
      this.resourceManager = resourceManager;
   }

   public final void setPanelController(DialController panelController) {
      this.panelController = panelController;
      // Registers this view for the controller's panel callbacks, so onPanelsLoaded and onNoPanels
      // reach it.
      panelController.setListener(this);
   }

   public final void setConnectionStore(ConnectionStore connectionStore) {
      this.connectionStore = connectionStore;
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
         // A running progress tween is killed first, so a quick second toggle tweens from the
         // current value to the new end. For example, toggling at 40 tweens 40 to 100 over 0.3 s
         // instead of running two tweens against each other.
         this.tweenManager.killTarget(this, TWEEN_PROGRESS);
         Tween.to(this, TWEEN_PROGRESS, LABELS_TWEEN_SECONDS).target(this.labelsShown ? 100.0F : 0.0F).start(this.tweenManager);
      }

      // Tweens only advance when renderFrame runs, so the frame rate is raised now.
      this.keepMoving();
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
      // Fallback example: with visible [A, B, C] and a request for D, the selected B is kept at
      // index 1. If the selection is gone too, A is shown at index 0; an empty list gives null and
      // index 0.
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

      // Renderers are rebuilt only when their models differ from the list by identity. An
      // unchanged list keeps its renderers and their scroll offsets.
      if(!this.pagesMatch(list)) {
         this.rebuildPages(list);
      }

      int index = item == null ? 0 : list.indexOf(item);
      this.currentPage = index;
      // The pages jump into place with no animation, and any running page tween is cancelled.
      this.placePages();
      // A null item is passed through as well, which clears the selection when there are no
      // panels.
      this.panelController.setSelectedItem(item);
      this.invalidate();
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
    * Starts the render thread and the housekeeping timer.
    */
   public final void resume() {
      // A second resume without a pause keeps the running thread instead of starting another.
      if(this.renderThread == null) {
         this.renderThread = new RenderThread();
         this.renderThread.attachView(this);
         // Daemon, so this thread does not keep the process alive.
         this.renderThread.setDaemon(true);
         // resumeRendering is called before start, so the thread begins in the rendering state.
         this.renderThread.resumeRendering();
         this.renderThread.start();
      }

      if(this.timer == null) {
         // A cancelled Timer cannot be reused, so each resume creates a new one; the first tick
         // comes after TICK_MS.
         this.timer = new Timer(true);
         this.timer.schedule(new ViewTickTask(this), TICK_MS, TICK_MS);
      }
   }

   /**
    * Stops the render thread and the timer, commits a value turned on the dial and closes an open
    * cell dialog.
    */
   public final void pause() {
      if(this.renderThread != null) {
         // The thread is told to stop through its state field and then forgotten, without being
         // joined. A later resume starts a new thread.
         this.renderThread.state = 3;
         this.renderThread = null;
      }

      if(this.timer != null) {
         // Timer.cancel also discards a long press still scheduled, which is why longPress is only
         // cleared below.
         this.timer.cancel();
         this.timer = null;
      }

      this.longPress = null;
      if(this.panelController != null) {
         // A value being turned on the tilt dial is sent before the screen goes away.
         this.panelController.commitActiveValue();
      }

      // activeDialog is static and shared with CellEditDialogs. Clearing it also stops the idle
      // check from acting on a closed dialog.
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
         // killAll could stop the labels tween halfway, so the value is snapped to the end value
         // of the current labels state.
         this.tweenValue = this.labelsShown ? 100.0F : 0.0F;
      }

      this.currentPage = 0;
      this.indicator.setPageCount(0);
      this.indicator.setCurrentPage(0);
      // postInvalidate rather than invalidate, so reset can be called from a thread other than the
      // UI thread.
      this.postInvalidate();
   }

   /**
    * Called by RenderThread, on its own thread, with the time since the previous frame: advances
    * the tweens and has the view drawn again on the UI thread.
    */
   public final void renderFrame(long elapsedMs) {
      synchronized(this.tweenManager) {
         // Milliseconds are converted to the seconds the tween durations use; for example, a 16 ms
         // frame advances the tweens by 0.016 s.
         this.tweenManager.update((float)elapsedMs / 1000.0F);
      }

      // A redraw is asked for on every frame. How often frames come is set by setActiveFps and
      // setIdleFps.
      this.postInvalidate();
   }

   /**
    * The frame is drawn on a canvas of the view's own size, as on a surface of it: PanelRenderer
    * and PageIndicator place the content and the dots by the canvas size.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      // Bitmap.createBitmap rejects a size of 0, which the view has before layout, so each side is
      // at least 1.
      int width = Math.max(1, this.getWidth());
      int height = Math.max(1, this.getHeight());
      if(this.frame == null || this.frame.getWidth() != width || this.frame.getHeight() != height) {
         this.frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }

      // The frame is drawn offscreen first and then copied to the view's canvas in a single call.
      this.drawFrame(new Canvas(this.frame));
      canvas.drawBitmap(this.frame, 0.0F, 0.0F, null);
   }

   private void drawFrame(Canvas canvas) {
      // Black fills the frame first and shows wherever there is no background.
      canvas.drawColor(Color.BLACK);
      if(this.resourceManager != null) {
         Bitmap background = this.resourceManager.getBackground();
         if(background != null) {
            // The background is stretched to the full canvas, whatever its own size.
            canvas.drawBitmap(background, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
         }
      }

      float progress;
      synchronized(this.tweenManager) {
         // Read once, so every page in this frame uses the same progress.
         progress = this.tweenValue;
      }

      synchronized(this.pages) {
         // The page on screen and its neighbours, which come into view while swiping.
         for(int index = this.currentPage - 1; index <= this.currentPage + 1; ++index) {
            // The bounds check skips neighbours that do not exist. On page 0 of 3, only pages 0
            // and 1 are drawn.
            if(index >= 0 && index < this.pages.size()) {
               PanelRenderer page = this.pages.get(index);
               // The renderer offsets are tween targets that the render thread changes, so drawing
               // holds the tween lock too. The lock order is pages first, then tweenManager, as in
               // turnTo and placePages.
               synchronized(this.tweenManager) {
                  page.drawContent(canvas, progress);
                  page.drawClock(canvas, progress);
               }
            }
         }
      }

      // The dots are drawn last, on top of the pages.
      this.indicator.drawIndicator(canvas);
   }

   /**
    * Swipe, scroll, taps on the page dots and on cells, and the long press.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      float x = event.getX();
      float y = event.getY();
      // getActionMasked strips the pointer index bits, so the cases match for every pointer.
      switch(event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
         // While touching is true, onTimerTick does not drop to the idle frame rate.
         this.touching = true;
         this.downX = x;
         this.downY = y;
         this.lastX = x;
         this.lastY = y;
         this.lastDeltaY = 0.0F;
         this.gesture = 0;
         this.longPressed = false;
         // A long press left over from the previous gesture is cancelled before a new one is
         // scheduled.
         this.dropLongPress();
         if(this.timer != null) {
            // The event is copied with obtain because the system may recycle the original after
            // dispatch, while the task reads it later on the timer thread.
            this.longPress = new LongPressTask(this, MotionEvent.obtain(event));
            this.timer.schedule(this.longPress, (long)ViewConfiguration.getLongPressTimeout());
         }
         this.keepMoving();
         return true;
      case MotionEvent.ACTION_MOVE:
         int slop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
         // The gesture type is decided once, at the first move past the slop. With a slop of 16, a
         // move of 30 px across and 10 px down is a swipe; a tie also counts as a swipe.
         if(this.gesture == 0 && (Math.abs(x - this.downX) > slop || Math.abs(y - this.downY) > slop)) {
            this.gesture = Math.abs(x - this.downX) >= Math.abs(y - this.downY) ? 1 : 2;
            // Once a swipe or scroll has started, a long press can no longer fire.
            this.dropLongPress();
         }

         if(this.gesture == 1) {
            synchronized(this.pages) {
               for(PanelRenderer page : this.pages) {
                  // Every renderer moves by the step since the last event, so the neighbours slide
                  // in together with the page.
                  page.moveX(x - this.lastX);
               }
            }
         } else if(this.gesture == 2) {
            this.lastDeltaY = y - this.lastY;
            PanelRenderer page = this.currentRenderer();
            if(page != null && page.isContentTall()) {
               // The offset stays between getMaxScroll() and 0. With a maximum of -500, an offset
               // of -490 and a step of -20, the result is -500 rather than -510.
               page.setOffsetY(Math.max(page.getMaxScroll(), Math.min(0.0F, page.getOffsetY() + this.lastDeltaY)));
            }
         }

         // The last position is updated for a tap as well, so the first real swipe step starts
         // from the last seen point.
         this.lastX = x;
         this.lastY = y;
         this.invalidate();
         return true;
      case MotionEvent.ACTION_UP:
         this.touching = false;
         this.dropLongPress();
         if(this.gesture == 1) {
            // A swipe over a quarter of the width turns the page; a shorter one springs back.
            int page = this.currentPage;
            // The threshold uses integer division. With a width of 1080 it is 270, so a 300 px
            // drag to the left turns to the next page.
            if(x - this.downX < (float)(-this.getWidth() / 4)) {
               ++page;
            } else if(x - this.downX > (float)(this.getWidth() / 4)) {
               --page;
            }
            // When the page does not change, turnTo still tweens every renderer back to the
            // current page's offset, which is the spring-back.
            this.turnTo(page);
         } else if(this.gesture == 2) {
            // The scroll runs on for a moment after the finger leaves.
            PanelRenderer page = this.currentRenderer();
            if(page != null && page.isContentTall()) {
               // The fling target is the current offset plus eight times the last step, clamped
               // like a drag. For example, offset -100 with a last step of -15 targets -220.
               float target = Math.max(page.getMaxScroll(), Math.min(0.0F, page.getOffsetY() + 8.0F * this.lastDeltaY));
               synchronized(this.tweenManager) {
                  Tween.to(page, TWEEN_OFFSET_Y, PAGE_TWEEN_SECONDS).target(target).start(this.tweenManager);
               }
            }
         } else if(!this.longPressed) {
            // A tap happens only when the finger neither moved past the slop nor triggered a long
            // press.
            this.onTap(event);
         }

         this.keepMoving();
         return true;
      case MotionEvent.ACTION_CANCEL:
         this.touching = false;
         this.dropLongPress();
         if(this.gesture == 1) {
            // A cancelled swipe returns to the current page; a cancelled scroll stays where it is.
            this.turnTo(this.currentPage);
         }
         return true;
      default:
         return true;
      }
   }

   /**
    * A tap on the page dots turns to the previous or next page; a tap on a cell acts by its preset.
    */
   private void onTap(MotionEvent event) {
      // Dot taps are checked first, so a cell under the dots is never hit. A tap on the dots that
      // is in neither half does nothing.
      if(this.indicator.isTouchInside(event)) {
         if(this.indicator.isOnLeftHalf(event)) {
            // turnTo clamps the index, so "previous" on the first page stays on it.
            this.turnTo(this.currentPage - 1);
         } else if(this.indicator.isOnRightHalf(event)) {
            this.turnTo(this.currentPage + 1);
         }
         return;
      }

      CellSetting cell = this.cellAt(event.getX(), event.getY());
      CellItem item = this.panelController == null ? null : this.panelController.getSelectedItem();
      // Both are needed: the cell under the lift point, and the selected panel the value belongs
      // to.
      if(cell == null || item == null) {
         return;
      }

      switch(cell.preset) {
      case 0:
      case 1:
         // Presets 0 and 1 send at once, as a final value, just like OK in a dialog.
         this.panelController.sendCellValue(item, cell, false);
         break;
      case 2:
         // The dialogs report back through this view's onValueCommitted and onValueChanged.
         CellEditDialogs.showYesNoDialog(this.getContext(), cell, this);
         break;
      case 3:
         CellEditDialogs.showSliderDialog(this.getContext(), cell, this);
         break;
      case 4:
         CellEditDialogs.showPlusMinusDialog(this.getContext(), cell, this);
         break;
      case PRESET_CAMERA:
         this.openCamera(item, cell);
         break;
      default:
         break;
      }
   }

   /**
    * Opens the camera of a camera cell with the extras CameraPreviewActivity reads.
    */
   private void openCamera(CellItem item, CellSetting cell) {
      Connection connection = this.connectionStore == null ? null : this.connectionStore.getCurrent();
      // Without a current connection, no camera is opened.
      if(connection == null) {
         return;
      }

      Intent intent = new Intent(this.getContext(), CameraPreviewActivity.class);
      intent.putExtra("connectionId", connection.id);
      intent.putExtra("cameraId", cell.objectId);
      intent.putExtra("panelId", item.id);
      intent.putExtra("lastAddressType", connection.addressType);
      this.getContext().startActivity(intent);
   }

   /**
    * Tweens every page so that page index (kept within the list) is on screen and selects its panel.
    */
   private void turnTo(int index) {
      ArrayList list = this.panelController == null ? null : this.panelController.getVisibleList();
      if(list == null || list.size() == 0) {
         return;
      }

      // Out-of-range indexes are clamped: with 4 pages, 5 becomes 3 and -1 becomes 0.
      index = Math.max(0, Math.min(list.size() - 1, index));
      // With a width of 1080 and index 2 the offset is -2160, which moves page 2, whose origin is
      // at 2160, to 0.
      float offset = (float)(-index * this.getWidth());
      synchronized(this.pages) {
         for(PanelRenderer page : this.pages) {
            synchronized(this.tweenManager) {
               // The running page tween of each renderer is replaced, and the new one starts from
               // the current offsets, so a half-finished swipe continues smoothly.
               this.tweenManager.killTarget(page, TWEEN_OFFSET_X);
               Tween.to(page, TWEEN_OFFSET_X, PAGE_TWEEN_SECONDS).target(offset).start(this.tweenManager);
            }
         }
      }

      // currentPage changes at once, before the tween ends. drawFrame also draws the neighbours,
      // so the old page stays visible while it slides out.
      this.currentPage = index;
      this.indicator.setCurrentPage(index);
      this.panelController.setSelectedItem((CellItem)list.get(index));
      this.keepMoving();
   }

   private void dropLongPress() {
      if(this.longPress != null) {
         this.longPress.cancel();
         this.longPress = null;
      }
   }

   private PanelRenderer currentRenderer() {
      synchronized(this.pages) {
         if(this.currentPage >= 0 && this.currentPage < this.pages.size()) {
            return this.pages.get(this.currentPage);
         }
      }

      return null;
   }

   /**
    * Keeps the render thread at its active rate while something moves.
    */
   private void keepMoving() {
      // A local copy, since pause may clear the field from the UI thread between the check and the
      // call.
      RenderThread thread = this.renderThread;
      if(thread != null) {
         thread.setActiveFps();
      }

      this.postInvalidate();
   }

   /**
    * Run by LongPressTask on the timer's thread; the work is posted to the UI thread. A long press
    * on a slider or plus/minus cell of the page on screen puts that cell on the tilt dial; a long
    * press anywhere else takes the dial's cell off it, sending its last value.
    */
   public final void onLongPress(final MotionEvent event) {
      // The coordinates are copied now, for the runnable that runs later on the UI thread.
      final float x = event.getX();
      final float y = event.getY();
      this.post(new Runnable() {
         @Override
         public void run() {
            // The press counts only if the finger is still down and the gesture is still a tap.
            // The lift or a drag may have come while the task was queued.
            if(!PanelsView.this.touching || PanelsView.this.gesture != 0) {
               return;
            }

            // This flag makes ACTION_UP skip the tap for this gesture.
            PanelsView.this.longPressed = true;
            CellSetting cell = PanelsView.this.cellAt(x, y);
            // For example, a long press on a yes/no cell (preset 2) passes null, which takes the
            // current cell off the dial.
            PanelsView.this.panelController.setActiveCell(cell != null && (cell.preset == 3 || cell.preset == 4) ? cell : null);
         }
      });
   }

   /**
    * Run by ViewTickTask on the timer's thread every TICK_MS. Drops back to the idle frame rate
    * when nothing moves, and closes a cell dialog that was left untouched.
    */
   public final void onTimerTick() {
      RenderThread thread = this.renderThread;
      // While the finger is down, or while tweens run, the thread stays at its active rate.
      if(thread != null && !this.touching) {
         boolean moving;
         synchronized(this.tweenManager) {
            moving = this.tweenManager.getRunningTweensCount() > 0;
         }

         if(!moving) {
            thread.setIdleFps();
         }
      }

      // The check runs twice, here on the timer thread and again on the UI thread, because the
      // dialog may be touched or closed between the post and the run.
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
   public final void onPanelsLoaded() {
      if(this.panelController != null) {
         // Pages are always rebuilt, even for the same models, so reloaded panels get new
         // renderers. showPanel(null) then keeps the selection if it is still visible.
         this.rebuildPages(this.panelController.getVisibleList());
      }

      this.showPanel(null);
   }

   /**
    * The server has no panels.
    */
   @Override
   public final void onNoPanels() {
      this.reset();
   }

   /**
    * A cell event was acknowledged; its cell is no longer drawn dimmed from the next frame on.
    */
   @Override
   public final void onEventAcknowledged() {
      this.keepMoving();
   }

   /**
    * OK in a cell dialog: the final value.
    */
   @Override
   public final void onValueCommitted(CellSetting cell) {
      CellItem item = this.panelController.getSelectedItem();
      if(item != null) {
         // false marks the committed, final value.
         this.panelController.sendCellValue(item, cell, false);
      }
   }

   /**
    * A live change in a cell dialog.
    */
   @Override
   public final void onValueChanged(CellSetting cell) {
      CellItem item = this.panelController.getSelectedItem();
      if(item != null) {
         // true marks a live change while the dialog is still open.
         this.panelController.sendCellValue(item, cell, true);
      }
   }

   /**
    * Page origins depend on the width, so the pages are rebuilt for the new size.
    */
   @Override
   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // Only a width change moves the page origins, since each origin is index times width. A
      // change of height alone keeps the pages.
      if(this.panelController != null && width != oldWidth) {
         this.rebuildPages(this.panelController.getVisibleList());
         // The current page is shifted again for the new width; for example, page 2 goes from
         // -1440 at width 720 to -2160 at width 1080.
         this.placePages();
      }
   }

   /**
    * The cell of the page on screen under the point, or null.
    */
   final CellSetting cellAt(float x, float y) {
      PanelRenderer page = this.currentRenderer();
      // Only the page on screen is hit-tested; neighbours that are partly visible during a swipe
      // are not.
      return page == null ? null : page.hitTest(x, y);
   }

   private boolean pagesMatch(List list) {
      synchronized(this.pages) {
         if(this.pages.size() != list.size()) {
            return false;
         }

         for(int index = 0; index < list.size(); ++index) {
            // Renderer models are compared by identity, so an equal but new CellItem counts as a
            // change.
            if(this.pages.get(index).model != list.get(index)) {
               return false;
            }
         }
      }

      return true;
   }

   private void rebuildPages(List list) {
      // The width is read once. Before layout it is 0 and every origin is 0, until onSizeChanged
      // rebuilds the pages.
      int width = this.getWidth();
      synchronized(this.pages) {
         this.pages.clear();
         for(int index = 0; index < list.size(); ++index) {
            // Each page's origin is its index times the width, which places page i one width to
            // the right of page i-1.
            PanelRenderer page = new PanelRenderer(this.getContext(), (CellItem)list.get(index), this.resourceManager, index * width);
            // New renderers take the current labels mode, so hitTest matches what is drawn from
            // the first frame.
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
               // killTarget without a type stops every tween on the renderer, the scroll fling
               // included, so a running tween does not undo the jump.
               this.tweenManager.killTarget(page);
            }

            page.setOffsetX(offset);
         }
      }

      this.indicator.setCurrentPage(this.currentPage);
   }
}
