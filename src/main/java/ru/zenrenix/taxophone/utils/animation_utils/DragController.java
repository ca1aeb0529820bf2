package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.InvoiceView;

/**
 * Slides a panel (its container and drag handle) in and out along Y, and drags it with the finger:
 * released far enough down it closes, otherwise it snaps back open.
 */
public class DragController {

    /** What a drag ended in. */
    public interface Listener {
        /** The panel snapped back to its open position. */
        void onDragOpen();

        /** The panel was dragged down (or its background tapped) and left the screen. */
        void onDragClose();

        /** A tap on the panel's handle that moved nothing. */
        void onDragReset();
    }

    /** The panel's views, the Y it runs from and to, the touch (null for show/hide) and the end callback. */
    public static class Params {
        final View background;
        final InterceptableFrameLayout container;
        final InvoiceView content;
        final FrameLayout draggable;
        final int fromY;
        final int toY;
        @Nullable
        final MotionEvent touch;
        final AnimationUtils.Callback onEnd;

        public Params(View background, InterceptableFrameLayout container, InvoiceView content, FrameLayout draggable,
                      int fromY, int toY, @Nullable MotionEvent touch, AnimationUtils.Callback onEnd) {
            this.background = background;
            this.container = container;
            this.content = content;
            this.draggable = draggable;
            this.fromY = fromY;
            this.toY = toY;
            this.touch = touch;
            this.onEnd = onEnd;
        }
    }

    private static final long DURATION = 200;
    /** Part of the way from open to closed past which a release closes the panel. */
    private static final float CLOSE_SHARE = 0.25f;

    private boolean dragging;
    private boolean moved;
    private float startRawY;
    private float startY;

    /** Slides the panel from fromY to toY while fading it in; onEnd always runs. */
    public void show(Params params) {
        slide(params, params.fromY, params.toY, true, params.onEnd);
    }

    /** Slides the panel from its place to toY while fading the background out; onEnd always runs. */
    public void hide(Params params) {
        slide(params, params.container.getTranslationY(), params.toY, false, params.onEnd);
    }

    /** Params hold the open Y as fromY and the closed Y as toY. */
    public void onTouch(Params params, Listener listener) {
        MotionEvent event = params.touch;
        if (event == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                moved = false;
                startRawY = event.getRawY();
                startY = params.container.getTranslationY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return;
                }
                float dy = event.getRawY() - startRawY;
                if (Math.abs(dy) > ViewConfiguration.get(params.container.getContext()).getScaledTouchSlop()) {
                    moved = true;
                }
                if (moved) {
                    setY(params, Math.max(params.fromY, startY + dy));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return;
                }
                dragging = false;
                float y = params.container.getTranslationY();
                boolean close = moved
                        ? y - params.fromY > (params.toY - params.fromY) * CLOSE_SHARE
                        : event.getRawY() < topOnScreen(params.container);
                if (close) {
                    slide(params, y, params.toY, false, listener::onDragClose);
                } else if (moved) {
                    slide(params, y, params.fromY, false, listener::onDragOpen);
                } else {
                    listener.onDragReset();
                }
                break;
        }
    }

    private void slide(Params params, float from, float to, boolean fadeIn, AnimationUtils.Callback onEnd) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> {
            setY(params, (float) a.getAnimatedValue());
            float fraction = a.getAnimatedFraction();
            if (fadeIn) {
                params.background.setAlpha(fraction);
                params.container.setAlpha(fraction);
                params.content.setAlpha(fraction);
                params.draggable.setAlpha(fraction);
            } else if (to > from) {
                params.background.setAlpha(Math.min(params.background.getAlpha(), 1 - fraction));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd.onEnd();
            }
        });
        animator.start();
    }

    private static int topOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    private static void setY(Params params, float y) {
        params.container.setTranslationY(y);
        params.draggable.setTranslationY(y);
    }
}
