/*
 * Pans a child that is larger than the view in both directions. onMeasure lets children take their
 * full size, onInterceptTouchEvent uses the slop to decide when a gesture becomes a drag,
 * onTouchEvent turns finger movement into scrollBy calls, and scrollTo clamps every position to
 * the first child's extent. lastX and lastY are shared by both touch handlers.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose child may be larger than itself both ways and is scrolled by dragging.
 * A tap still reaches the child; a drag past the touch slop is taken over for scrolling.
 */
public class BothScrollView extends FrameLayout {

    /**
     * The platform's drag threshold, in pixels scaled for this display.
     */
    private final int touchSlop;
    private float lastX;
    private float lastY;
    /**
     * Set once a move since the last DOWN passes the slop; returning it from the intercept is what
     * takes the gesture from the child.
     */
    private boolean dragging;

    public BothScrollView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BothScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // 子は縦横とも制限なしで測る
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        // UNSPECIFIED lets each child report its natural size even when that exceeds this view;
        // the excess is what scrolling reveals.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(unspecified, unspecified);
                width = Math.max(width, child.getMeasuredWidth());
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        // Padding is added before resolveSize. Under an EXACTLY 300 px spec the view is 300 px
        // however wide the child is; under AT_MOST it takes the smaller of the two sizes.
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the scroll position inside the child after a size change.
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Either axis alone is enough: with a 16 px slop, a move 10 px right and 20 px
                // down starts a drag.
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    // lastX and lastY stay at the DOWN point. After the takeover the first move
                    // handled in onTouchEvent scrolls the whole distance: a DOWN at x 100 and a
                    // move to 125 give dx -25.
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Once this returns true, the framework sends the child a cancel and routes the rest of
        // the gesture to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // Reached when no child took the DOWN. Returning true keeps the gesture here, and
                // it then scrolls from the first move with no slop.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The sign follows the scroll offset: a finger moving left from 100 to 92.6 gives
                // dx 7, which moves the view to show more of the child's right side.
                int dx = (int) (lastX - ev.getX());
                int dy = (int) (lastY - ev.getY());
                // Only the whole pixels moved are used up, so slow drags still add up.
                lastX -= dx;
                // Continuing the example, lastX becomes 93, so the 0.4 px left over counts toward
                // the next move.
                lastY -= dy;
                // scrollBy goes through the overridden scrollTo, so a drag can never move past the
                // child's edges.
                scrollBy(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        // Other actions, such as a second pointer, get FrameLayout's default handling.
        return super.onTouchEvent(ev);
    }

    // ScrollViewと同様に、子の範囲外へはスクロールしない
    @Override
    public void scrollTo(int x, int y) {
        // Only the first child sets the bounds; with no child the position is passed on unclamped.
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // Child 900 px wide, view 300 px with 10 px padding on each side: maxX = 900 - 280 =
            // 620. A child narrower than the inner width gives 0, so it cannot scroll that way.
            int maxX = Math.max(0, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
            int maxY = Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
            x = Math.max(0, Math.min(x, maxX));
            y = Math.max(0, Math.min(y, maxY));
        }
        // Only a position that actually changed reaches the framework.
        if (x != getScrollX() || y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }
}
