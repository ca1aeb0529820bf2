package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** Tells the vertical direction of a drag: every touch event is handed in, each change is reported. */
public abstract class ViewStateHelper {

    public enum Direction {
        UP,
        DOWN,
        NOT_DETECTED
    }

    private final int touchSlop;
    private float lastY;
    private Direction direction = Direction.NOT_DETECTED;

    public ViewStateHelper(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onDirectionChanged(Direction direction);

    /** A press starts with NOT_DETECTED; a move past the touch slop gives UP or DOWN. */
    public void handleTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getRawY();
            setDirection(Direction.NOT_DETECTED);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getRawY() - lastY) > touchSlop) {
            setDirection(event.getRawY() < lastY ? Direction.UP : Direction.DOWN);
            lastY = event.getRawY();
        }
    }

    public void onTouchEvent(MotionEvent event) {
        handleTouch(event);
    }

    private void setDirection(Direction direction) {
        if (this.direction != direction) {
            this.direction = direction;
            onDirectionChanged(direction);
        }
    }
}
