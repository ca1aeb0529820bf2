package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

/** Measures views. */
public final class ViewSizeUtils {

    private ViewSizeUtils() {
    }

    /** The height plus the vertical margins; 0 for a view that is GONE. */
    public static int getFullHeight(View view) {
        if (view.getVisibility() == View.GONE) {
            return 0;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int margins = params instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) params).topMargin + ((ViewGroup.MarginLayoutParams) params).bottomMargin
                : 0;
        return view.getHeight() + margins;
    }
}
