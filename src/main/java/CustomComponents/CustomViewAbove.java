package CustomComponents;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the content (the settings list) and slides it aside to uncover the side menu behind it.
 * Page 1 shows the content; pages 0 and 2 uncover the left or right menu. While the menu shows,
 * taps on the uncovered strip of content are reported instead of reaching the content.
 */
public class CustomViewAbove extends ViewGroup {

    private static final int SLIDE_MILLIS = 250;

    private View content;
    private CustomViewBehind viewBehind;
    private int currentPage = 1;
    private ValueAnimator slide;
    SlidingPanel.OnClosedListener closedListener;
    SlidingPanel.OnContentClickListener contentClickListener;

    public CustomViewAbove(Context context) {
        super(context);
    }

    public void setContent(View v) {
        if (content != null)
            removeView(content);
        content = v;
        addView(content);
    }

    public void setCustomViewBehind(CustomViewBehind customViewBehind) {
        viewBehind = customViewBehind;
    }

    public boolean isMenuShowing() {
        return currentPage != 1;
    }

    /**
     * Moves to a page, sliding when smooth is true. Each move to the content tells the closed
     * listener, also when the menu was already closed (a choice made in a dialog of the menu).
     */
    public void setCurrentItem(int page, boolean smooth) {
        page = viewBehind.clampPage(page);
        final boolean closing = page == 1;
        currentPage = page;
        int destX = viewBehind.getBehindOffset(content, page);
        if (slide != null)
            slide.cancel();
        if (!smooth) {
            scrollTo(destX, 0);
            if (closing && closedListener != null)
                closedListener.onClosed();
            return;
        }
        slide = ValueAnimator.ofInt(getScrollX(), destX);
        slide.setDuration(SLIDE_MILLIS);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
                if (animation.getAnimatedFraction() == 1f && closing && closedListener != null)
                    closedListener.onClosed();
            }
        });
        slide.start();
    }

    /**
     * The menu behind follows every move, and is hidden when the content covers it.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        viewBehind.scrollBehindTo(content, x, y);
    }

    /**
     * How far the content is slid aside: 0 closed, 1 fully open.
     */
    public float getPercentOpen() {
        int width = viewBehind.getBehindWidth();
        if (width == 0)
            return 0;
        return Math.abs(getScrollX() - content.getLeft()) / (float) width;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isMenuShowing())
            return super.dispatchTouchEvent(event);
        // Touches outside the slid content fall through to the menu behind.
        float x = event.getX() + getScrollX();
        if (x < content.getLeft() || x > content.getRight()
                || !viewBehind.isTouchAllowed(content, currentPage, x))
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && contentClickListener != null)
            contentClickListener.onContentClick(true);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        viewBehind.drawShadow(content, canvas);
        viewBehind.drawFade(content, canvas, getPercentOpen());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        content.measure(getChildMeasureSpec(widthMeasureSpec, 0, width),
                getChildMeasureSpec(heightMeasureSpec, 0, height));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        content.layout(0, 0, r - l, b - t);
        // A width change moves the open position, so the current page is taken again.
        if (changed)
            scrollTo(viewBehind.getBehindOffset(content, currentPage), 0);
    }
}
