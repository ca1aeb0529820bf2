package ru.zenrenix.taxophone.utils.animation_utils;

/** Holds the animation-end callback under the name {@code onComplete}. */
public final class AnimationSequence {

    /** {@link AnimationUtils.Callback} under the name {@code onComplete}. */
    public interface Completion extends AnimationUtils.Callback {
        void onComplete();

        @Override
        default void onEnd() {
            onComplete();
        }
    }

    private AnimationSequence() {
    }
}
