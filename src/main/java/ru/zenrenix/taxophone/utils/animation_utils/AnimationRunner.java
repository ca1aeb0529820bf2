package ru.zenrenix.taxophone.utils.animation_utils;

/** Holds an animation-end callback under the name {@code onFinished}. */
public final class AnimationRunner {

    /** {@link AnimationUtils.Callback} under the name {@code onFinished}. */
    public interface Callback extends AnimationUtils.Callback {
        void onFinished();

        @Override
        default void onEnd() {
            onFinished();
        }
    }

    private AnimationRunner() {
    }
}
