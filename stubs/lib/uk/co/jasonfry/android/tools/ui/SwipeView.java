/*
 * Stand-in for SwipeView of Jason Fry's swipe-view widget library (uk.co.jasonfry.android.tools.ui;
 * not served by any registry). Written from its one user, eu.evlavan.homer.ui.ConnectionsSwipeView:
 * a HorizontalScrollView holding a row of pages, each as wide as the view. On release (no fling)
 * it snaps to the nearest page and, when that is another page, calls the listener's c(newPage);
 * a tap without a drag is passed on as a click (performClick). Members, only those the app calls:
 *   SwipeView(Context, AttributeSet)
 *   void setOnPageChangedListener(c listener)
 *   void addPage(View page)          appends a page
 *   void removeAllPages()
 *   View getPage(int index)
 *   int getPageCount()
 *   int getCurrentPage()
 *   void scrollToPage(int index)     shows that page without calling the listener
 */
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SwipeView extends HorizontalScrollView {

    private final LinearLayout pages;
    private c listener;
    private int currentPage = 0;
    private boolean touching = false;
    private float downX;
    private boolean dragged;

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        addView(pages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangedListener(c listener) {
        this.listener = listener;
    }

    public void addPage(View page) {
        pages.addView(page, new LinearLayout.LayoutParams(getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void removeAllPages() {
        pages.removeAllViews();
    }

    public View getPage(int index) {
        return pages.getChildAt(index);
    }

    public int getPageCount() {
        return pages.getChildCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void scrollToPage(int index) {
        currentPage = Math.max(0, Math.min(index, getPageCount() - 1));
        scrollTo(currentPage * getWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // every page is as wide as the view itself
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).getLayoutParams().width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!touching) {
            scrollTo(currentPage * getWidth(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // a release ends the drag without the scroll view's fling; the snap below moves on
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            handled = super.onTouchEvent(cancel);
            cancel.recycle();
        } else {
            handled = super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragged = false;
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                if (!dragged && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                int width = getWidth();
                int page = width > 0 ? Math.max(0, Math.min((getScrollX() + width / 2) / width, getPageCount() - 1)) : currentPage;
                smoothScrollTo(page * width, 0);
                if (page != currentPage) {
                    currentPage = page;
                    if (listener != null) {
                        listener.c(page);
                    }
                }
                break;
        }
        return handled;
    }
}
