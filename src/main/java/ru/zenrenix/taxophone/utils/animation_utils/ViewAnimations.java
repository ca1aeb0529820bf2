package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

import androidx.annotation.Nullable;

import animation.AnimationStep;

/** Fades views in and out. */
public class ViewAnimations {

    protected ViewAnimations() {
    }

    /** Fades the view in (VISIBLE) or out (then GONE), then runs the callback. */
    public static void animateVisibility(View view, boolean show, @Nullable AnimationUtils.Callback callback) {
        new AnimationStep(view, show ? 1f : 0f, view.getTranslationY(), show, null, null).play(callback);
    }

    public static void animate(View view, boolean show, @Nullable AnimationUtils.Callback callback) {
        animateVisibility(view, show, callback);
    }

    public static void fadeView(View view, boolean show, @Nullable AnimationUtils.Callback callback) {
        animateVisibility(view, show, callback);
    }
}
