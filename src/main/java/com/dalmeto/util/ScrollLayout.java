package com.dalmeto.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child is one full-width page. A drag or fling moves at most one page and
 * then snaps to it. Each time a snap is done, the handler gets a message whose what is the current
 * page index, also when the page did not change (a fling past the last page reports the last page
 * again).
 */
public class ScrollLayout extends ViewGroup {

    /**
     * Fling speed in pixels per second above which a short drag still turns the page.
     */
    private static final int SNAP_VELOCITY = 600;

    private static final int TOUCH_STATE_REST = 0;

    private static final int TOUCH_STATE_SCROLLING = 1;

    private Scroller mScroller;

    private VelocityTracker mVelocityTracker;

    private int mCurScreen;

    private int mTouchState = TOUCH_STATE_REST;

    private int mTouchSlop;

    private float mLastMotionX;

    private float mDownMotionX;

    private Handler mHandler;

    private int mLastWidth = -1;

    public ScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mCurScreen = 0;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The handler that gets the page index after each snap.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Keeps the shown page in place after a size change.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width != mLastWidth) {
            mLastWidth = width;
            scrollTo(mCurScreen * width, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    /**
     * Snaps to the page that holds the larger part of the screen, at most one page away from the
     * current one.
     */
    private void snapToDestination() {
        final int screenWidth = getWidth();
        if (screenWidth <= 0) {
            snapToScreen(mCurScreen);
            return;
        }
        final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth;
        snapToScreen(destScreen);
    }

    private void snapToScreen(int whichScreen) {
        // Only neighbours are reachable in one move; the guide's dots rely on that.
        whichScreen = Math.max(mCurScreen - 1, Math.min(whichScreen, mCurScreen + 1));
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        final int delta = whichScreen * getWidth() - getScrollX();
        final int duration = Math.abs(delta) * 2;
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
        mCurScreen = whichScreen;
        invalidate();
        if (mHandler != null) {
            // Reported when the scroll has ended, so the page has settled.
            mHandler.sendEmptyMessageDelayed(whichScreen, duration);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
            return true;
        }
        final float x = ev.getX();
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            if ((int) Math.abs(mLastMotionX - x) > mTouchSlop) {
                mTouchState = TOUCH_STATE_SCROLLING;
            }
            break;
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = x;
            mDownMotionX = x;
            mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mTouchState = TOUCH_STATE_REST;
            break;
        default:
            break;
        }
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        final float x = event.getX();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mLastMotionX = x;
            mDownMotionX = x;
            break;

        case MotionEvent.ACTION_MOVE:
            int deltaX = (int) (mLastMotionX - x);
            mLastMotionX = x;
            scrollBy(deltaX, 0);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            final VelocityTracker velocityTracker = mVelocityTracker;
            velocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) velocityTracker.getXVelocity();
            float moved = mDownMotionX - x;

            if (velocityX > SNAP_VELOCITY || (velocityX >= -SNAP_VELOCITY && moved < -getWidth() / 2)) {
                // Fling or drag to the right: previous page (the first page stays and reports).
                snapToScreen(mCurScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY || moved > getWidth() / 2) {
                // Fling or drag to the left: next page (the last page stays and reports).
                snapToScreen(mCurScreen + 1);
            } else {
                snapToDestination();
            }

            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            mTouchState = TOUCH_STATE_REST;
            break;

        default:
            break;
        }
        return true;
    }
}
