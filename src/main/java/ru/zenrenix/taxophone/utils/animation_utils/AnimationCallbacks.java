package ru.zenrenix.taxophone.utils.animation_utils;

/** Other names of the animation-end callback. */
public final class AnimationCallbacks {

    public interface Callback extends AnimationUtils.Callback {
    }

    public interface Listener extends AnimationRunner.Callback {
    }

    private AnimationCallbacks() {
    }
}
