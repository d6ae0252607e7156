package CustomComponents;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.elneria.painrelief.pro.SettingsFragment;

import menu.ToggleListener;

/**
 * A side menu (CustomViewBehind) under a content view (CustomViewAbove) that slides aside to
 * show it. The menu closes itself through onToggle once a choice is made.
 */
public class SlidingPanel extends FrameLayout implements ToggleListener {

    public interface OnClosedListener {
        void onClosed();
    }

    public interface OnContentClickListener {
        void onContentClick(boolean isShowing);
    }

    /**
     * Background drawn under both views, applied by attachToLayout.
     */
    public int backgroundRes;

    private final CustomViewBehind viewBehind;
    private final CustomViewAbove viewAbove;

    public SlidingPanel(Context context) {
        super(context);
        viewBehind = new CustomViewBehind(context);
        viewAbove = new CustomViewAbove(context);
        viewBehind.setCustomViewAbove(viewAbove);
        viewAbove.setCustomViewBehind(viewBehind);
        viewBehind.setChildrenEnabled(true);
        addView(viewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(viewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Side of the menu: 0 left, 1 right, 2 both.
     */
    public void setMode(int mode) {
        viewBehind.setMode(mode);
    }

    /**
     * Where taps on the slid content count while the menu shows: 0 an edge band, 1 anywhere.
     */
    public void setTouchModeAbove(int mode) {
        viewBehind.setTouchMode(mode);
    }

    /**
     * Width of the content strip that stays in view while the menu shows.
     */
    public void setBehindOffsetRes(int resID) {
        viewBehind.setWidthOffset(getResources().getDimensionPixelSize(resID));
    }

    public void setFadeDegree(float degree) {
        viewBehind.setFadeDegree(degree);
        viewBehind.setFadeEnabled(true);
    }

    /**
     * Moves the frame's content view into the sliding content and puts the panel in its place.
     * Only the style that slides the content (1), without an action bar overlay, is made here.
     */
    public void attachToLayout(Fragment fragment, int slideStyle, FrameLayout frame, boolean actionbarOverlay) {
        View content = frame.getChildAt(0);
        frame.removeView(content);
        viewAbove.setContent(content);
        setBackgroundResource(backgroundRes);
        frame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates a menu layout and lets the menu fill it for menuType.
     */
    public void setMenuContent(int layoutRes, int menuType, SettingsFragment host) {
        View menu = LayoutInflater.from(getContext()).inflate(layoutRes, viewBehind, false);
        viewBehind.showMenu(menu, menuType, this, host);
    }

    public boolean isMenuShowing() {
        return viewAbove.isMenuShowing();
    }

    public void toggle() {
        viewAbove.setCurrentItem(isMenuShowing() ? 1 : 2, true);
    }

    @Override
    public void onToggle(boolean animate) {
        viewAbove.setCurrentItem(1, animate);
    }

    public void setOnClosedListener(OnClosedListener listener) {
        viewAbove.closedListener = listener;
    }

    public void setOnContentClickListener(OnContentClickListener listener) {
        viewAbove.contentClickListener = listener;
    }
}
