package screen;

import android.content.res.Resources;

/**
 * The device screen's measures.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** In pixels. */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** In pixels. */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** The bottom container's height when it holds the chat: the whole screen. */
    public static int getBottomContainerHeight() {
        return getScreenHeight();
    }
}
