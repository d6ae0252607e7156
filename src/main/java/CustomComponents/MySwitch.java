package CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

import com.elneria.painrelief.pro.R;

/**
 * A Switch that tells one listener when the user flips it, with the state asked for. Changes made
 * by code (setChecked) are not reported, so a listener may set the switch back.
 */
public class MySwitch extends Switch {

    public interface AttemptListener {
        void onChangeAttempt(boolean checked);
    }

    private AttemptListener attemptListener;

    /**
     * True while a touch or click of the user is being handled.
     */
    private boolean byUser;

    public MySwitch(Context context) {
        this(context, null);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain look: the thumb and track colours tell on from off; the label is white on the thumb.
        setThumbResource(R.drawable.switch_thumb);
        setTrackResource(R.drawable.switch_track);
        setSwitchTextAppearance(context, R.style.SwitchText);
    }

    /**
     * This app's callers name as "on" text the side that the thumb covers when checked, so the
     * text shown when checked is the one they give as "off" text.
     */
    @Override
    public void setTextOn(CharSequence textOn) {
        super.setTextOff(textOn);
    }

    @Override
    public void setTextOff(CharSequence textOff) {
        super.setTextOn(textOff);
    }

    public void setOnChangeAttemptListener(AttemptListener listener) {
        attemptListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        byUser = true;
        boolean handled = super.onTouchEvent(event);
        byUser = false;
        return handled;
    }

    @Override
    public boolean performClick() {
        byUser = true;
        boolean handled = super.performClick();
        byUser = false;
        return handled;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // The flag is cleared first, so a listener that sets the switch back is not reported.
        if (byUser && changed) {
            byUser = false;
            if (attemptListener != null)
                attemptListener.onChangeAttempt(checked);
        }
    }
}
