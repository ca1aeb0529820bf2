/*
 * setHeight sets a view's layout height in pixels by passing its arguments to ViewSizer.setSize.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/** Another name of {@link ViewSizer}. */
public final class LayoutAnimations {

    private LayoutAnimations() {
    }

    public static void setHeight(View view, int height) {
        ViewSizer.setSize(view, height);
    }
}
