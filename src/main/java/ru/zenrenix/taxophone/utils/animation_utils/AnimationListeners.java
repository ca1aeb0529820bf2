package ru.zenrenix.taxophone.utils.animation_utils;

/** Another name of the animation-end callback. */
public final class AnimationListeners {

    public interface OnEnd extends AnimationUtils.Callback {
    }

    private AnimationListeners() {
    }
}
