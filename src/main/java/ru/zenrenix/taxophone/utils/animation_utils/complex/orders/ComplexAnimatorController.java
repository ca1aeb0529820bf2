package ru.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Queue;

import animation.AnimationStep;
import viewstate.OrderView;

/**
 * Builds the order sheet's animation queues. The foreground queue moves the sheet: the bottom
 * block slides out below the root (and goes) or back in; every other animation settles the sheet
 * in its place, opaque, while the hooks set its content. The background queue dims the map (the
 * overlay fades in) or clears it (fades out and goes).
 */
public class ComplexAnimatorController {

    public enum Animation {
        ACCELERATE_COLLAPSE,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        CANCEL_EXPAND,
        CHAT_EXPAND,
        COLLAPSE,
        COLLAPSE_BOTTOM_BLOCK,
        EXPAND,
        EXPAND_BOTTOM_BLOCK,
        SELECT,
        STATUS
    }

    private View root;

    /** The root the bottom block slides out of; attached once it is laid out. */
    public void attach(View root) {
        this.root = root;
    }

    public Queue<AnimationStep> createQueue(OrderView view, Animation animation,
                                            @Nullable Runnable onStart, @Nullable Runnable onEnd) {
        Queue<AnimationStep> queue = createEmptyQueue();
        if (animation == Animation.COLLAPSE_BOTTOM_BLOCK) {
            queue.add(new AnimationStep(view.bottomView, 0f, root.getHeight() - view.bottomView.getTop(), false, onStart, onEnd));
        } else if (animation == Animation.EXPAND_BOTTOM_BLOCK) {
            queue.add(new AnimationStep(view.bottomView, 1f, 0f, true, onStart, onEnd));
        } else {
            queue.add(new AnimationStep(view.interceptView, 1f, 0f, null, onStart, onEnd));
        }
        return queue;
    }

    public Queue<AnimationStep> createQueue(OrderView view, Animation animation, @Nullable Runnable onStart) {
        return createQueue(view, animation, onStart, null);
    }

    public Queue<AnimationStep> createQueue(OrderView view, Animation animation) {
        return createQueue(view, animation, null, null);
    }

    /** Dims the map (dim true) or clears it; then {@code onEnd}. */
    public Queue<AnimationStep> createBackgroundQueue(OrderView view, boolean dim, @Nullable Runnable onEnd) {
        Queue<AnimationStep> queue = createEmptyQueue();
        queue.add(new AnimationStep(view.overlayView, dim ? 1f : 0f, view.overlayView.getTranslationY(), dim, null, onEnd));
        return queue;
    }

    public Queue<AnimationStep> createEmptyQueue() {
        return new ArrayDeque<>();
    }

    // Names other callers use for the members above.

    public Queue<AnimationStep> buildQueue(OrderView view, Animation animation, Runnable onStart, Runnable onEnd) {
        return createQueue(view, animation, onStart, onEnd);
    }

    public Queue<AnimationStep> buildQueue(OrderView view, Animation animation) {
        return createQueue(view, animation);
    }

    public Queue<AnimationStep> buildShowQueue(OrderView view, Animation animation, Runnable onStart, Runnable onEnd) {
        return createQueue(view, animation, onStart, onEnd);
    }

    public Queue<AnimationStep> buildCollapseQueue(OrderView view, boolean dim, @Nullable Runnable onEnd) {
        return createBackgroundQueue(view, dim, onEnd);
    }

    public Queue<AnimationStep> buildHideQueue(OrderView view, boolean dim, @Nullable Runnable onEnd) {
        return createBackgroundQueue(view, dim, onEnd);
    }

    public Queue<AnimationStep> emptyQueue() {
        return createEmptyQueue();
    }
}
