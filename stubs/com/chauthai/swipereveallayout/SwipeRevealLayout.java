// Stand-in for the swipe-reveal row of the com.chauthai.swipereveallayout library (not served):
// a row whose front view slides left to uncover the view behind it.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds two children: the first is the view uncovered on the right, the second the front view
 * that the user drags left to uncover it. A drag past half its width opens the row.
 */
public class SwipeRevealLayout extends FrameLayout {

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    private SwipeListener swipeListener;
    private boolean opened;
    private boolean locked;
    private boolean dragging;
    private float downX, downY, startTranslation;
    private final int touchSlop;

    /**
     * The helper that bound this row, told of every open and close.
     */
    ViewBinderHelper binder;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    void setLockDrag(boolean lock) {
        locked = lock;
    }

    /**
     * Puts the front view in place; the listener and the helper hear of it when notify is true
     * and the state changes.
     */
    void moveTo(boolean open, boolean notify) {
        View main = getMainView();
        View secondary = getChildAt(0);
        if (main == null || secondary == null)
            return;
        main.setTranslationX(open ? -secondary.getWidth() : 0);
        boolean changed = open != opened;
        opened = open;
        if (!notify || !changed)
            return;
        if (binder != null)
            binder.onStateChanged(this, open);
        if (swipeListener != null) {
            if (open)
                swipeListener.onOpened(this);
            else
                swipeListener.onClosed(this);
        }
    }

    private View getMainView() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The front view covers the whole row, so what is behind it shows only once it slides.
        View main = getMainView();
        if (getChildCount() > 1)
            main.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The open offset depends on the uncovered view's width, known only after layout.
        moveTo(opened, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (locked || getChildCount() < 2)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = getMainView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked || getChildCount() < 2)
            return super.onTouchEvent(event);
        float width = getChildAt(0).getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startTranslation = getMainView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = Math.max(-width, Math.min(0, startTranslation + event.getX() - downX));
                getMainView().setTranslationX(x);
                if (swipeListener != null && width > 0)
                    swipeListener.onSlide(this, -x / width);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                moveTo(-getMainView().getTranslationX() > width / 2, true);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
