/*
 * The title and background setters only store values; refreshTitle and refreshBackground apply
 * them, so a caller must refresh after setting. Button visibility and the click listener apply at
 * once, and both buttons share the same listener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import il.BackgroundType;
import ru.zenrenix.taxophone.R;

/** A bar with a back button, a title and a close button; the setters take effect on refresh. */
public class TopBarView extends FrameLayout {

    private final View backButton;
    private final View closeButton;
    private final TextView titleView;
    /**
     * This and the fields below reach the views only on a refresh.
     */
    private boolean shouldShowTitle;
    private String title;
    private BackgroundType backgroundType;
    private BackgroundType backBackgroundType;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_top_bar_view, this, true);
        backButton = findViewById(R.id.top_bar_back);
        closeButton = findViewById(R.id.top_bar_close);
        titleView = findViewById(R.id.top_bar_title);
    }

    public void setButtonsVisible(boolean back, boolean close) {
        backButton.setVisibility(back ? VISIBLE : GONE);
        closeButton.setVisibility(close ? VISIBLE : GONE);
    }

    /** Both buttons leave what the bar heads. */
    public void setClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void refreshTitle() {
        titleView.setText(title);
        // INVISIBLE keeps the title's space, so the bar's layout does not shift; a null title is
        // hidden as well.
        titleView.setVisibility(shouldShowTitle && title != null ? VISIBLE : INVISIBLE);
    }

    public void setBackgroundType(BackgroundType type) {
        backgroundType = type;
    }

    public void setBackBackgroundType(BackgroundType type) {
        backBackgroundType = type;
    }

    public void refreshBackground() {
        setBackgroundColor(colorOf(backgroundType));
        // The back button has its own background, set apart from the bar's.
        backButton.setBackgroundColor(colorOf(backBackgroundType));
    }

    private static int colorOf(BackgroundType type) {
        // Only WHITE gives a colour; any other type, and null before a setter is called, is
        // transparent.
        return type == BackgroundType.WHITE ? Color.WHITE : Color.TRANSPARENT;
    }
}
