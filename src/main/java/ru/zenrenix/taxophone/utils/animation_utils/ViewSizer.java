package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

/** Sets a view's height. */
public final class ViewSizer {

    private ViewSizer() {
    }

    /** Sets the layout height in pixels. */
    public static void setSize(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
