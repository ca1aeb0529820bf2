/*
 * fadeVisibility passes its arguments to ViewAnimations.animateVisibility, which fades the view in
 * to VISIBLE or out to GONE.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

import androidx.annotation.Nullable;

/** Another name of {@link ViewAnimations}. */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    public static void fadeVisibility(View view, boolean show, @Nullable AnimationUtils.Callback callback) {
        ViewAnimations.animateVisibility(view, show, callback);
    }
}
