package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/** Animation helpers. */
public final class AnimationUtils {

    /** Told when an animation has ended. */
    public interface Callback {
        void onEnd();
    }

    private AnimationUtils() {
    }

    /** Stops the view's running animations. */
    public static void clearAnimation(View view) {
        view.animate().cancel();
        view.clearAnimation();
    }

    /** Moves the view {@code dy} pixels below its laid-out place. */
    public static void translateBy(View view, int dy) {
        view.setTranslationY(dy);
    }

    public static void setContainerHeight(View view, int height) {
        ViewSizer.setSize(view, height);
    }

    public static int getViewHeight(View view) {
        return ViewSizeUtils.getFullHeight(view);
    }
}
