package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import animation.AnimationStep;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import viewstate.OrderView;

/**
 * Drives the order sheet: it follows a drag by changing the sheet's height and, released, asks the
 * host to expand (dragged up) or collapse it (dragged down); it slides the sheet in and out and
 * settles it in place.
 */
public class AnimatorHelper {

    /** The side the expanded sheet keeps to: TOP when it fills most of the screen. */
    public enum Position {
        TOP,
        BOTTOM
    }

    private Position position = Position.BOTTOM;
    private View attached;
    private float downY;
    private int downHeight;
    private int downParamHeight;
    private boolean moved;

    /** Handles one touch of a drag on the sheet ({@code state.motionEvent}). */
    public void onDrag(OrderView state, OrderContentView.Listener host) {
        View sheet = state.interceptView;
        MotionEvent event = state.motionEvent;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                downHeight = sheet.getHeight();
                downParamHeight = sheet.getLayoutParams().height;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = downY - event.getRawY();
                moved |= Math.abs(dy) > ViewConfiguration.get(sheet.getContext()).getScaledTouchSlop();
                if (moved) {
                    ViewSizer.setSize(sheet, Math.max(0, Math.round(downHeight + dy)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!moved) {
                    return;
                }
                moved = false;
                if (sheet.getHeight() > downHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    host.onExpandRequested();
                    attached.post(host::onExpandFinished);
                } else {
                    ViewSizer.setSize(sheet, downParamHeight);
                    host.onCollapseRequested();
                }
                break;
        }
    }

    /** Stops the view's running animations before the drag's last touch. */
    public void release(View view) {
        AnimationUtils.clearAnimation(view);
    }

    /** The view the sheet expands with; the host attaches it when asked to expand. */
    public void attach(View view) {
        attached = view;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Position getPosition() {
        return position;
    }

    /** How far the view goes to leave the screen below its place: its height. */
    public int computeOffset(View view) {
        return view.getHeight();
    }

    /** Settles the sheet in its place, opaque, then runs the callback. */
    public void animate(OrderView state, AnimationUtils.Callback callback) {
        new AnimationStep(state.interceptView, 1f, 0f, null, null, null).play(callback);
    }

    /** Slides the sheet down out of sight, then runs the callback. */
    public void animateOut(OrderView state, AnimationUtils.Callback callback) {
        new AnimationStep(state.interceptView, state.interceptView.getAlpha(), computeOffset(state.interceptView), null, null, null)
                .play(callback);
    }

    /** Slides the sheet in ({@code state.flag}) or out. */
    public void animateIn(OrderView state, AnimationUtils.Callback callback) {
        if (state.flag) {
            animate(state, callback);
        } else {
            animateOut(state, callback);
        }
    }

    // Names other callers use for animate.

    public void animateExpand(OrderView state, AnimationUtils.Callback callback) {
        animate(state, callback);
    }

    public void animateCollapse(OrderView state, AnimationUtils.Callback callback) {
        animate(state, callback);
    }

    public void animateToPoint(OrderView state, AnimationUtils.Callback callback) {
        animate(state, callback);
    }

    public void animateBack(OrderView state, AnimationUtils.Callback callback) {
        animate(state, callback);
    }

    /** Folds the sheet to its header, so the map and its pin show while a point is picked, and settles it. */
    public void animateTransition(OrderView state, AnimationUtils.Callback callback) {
        ViewSizer.setSize(state.interceptView, state.contentView.getItemHeight());
        animate(state, callback);
    }
}
