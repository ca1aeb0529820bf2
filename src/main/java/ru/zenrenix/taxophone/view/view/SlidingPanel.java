package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.widget.FrameLayout;

/** A panel shown over or in place of the order sheet: keeps whether it is shown and shows it. */
public class SlidingPanel extends FrameLayout {

    /** Shared by MapOrderPanel, ChatView, ChatPanel and CrewInfoPanel. */
    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }

    private DisplayState displayState = DisplayState.HIDDEN;

    public SlidingPanel(Context context) {
        super(context);
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        setVisibility(displayState == DisplayState.VISIBLE ? VISIBLE : GONE);
    }
}
