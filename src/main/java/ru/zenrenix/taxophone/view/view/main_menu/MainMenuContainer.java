package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The main screen's menu: its pages stacked one under another. */
public class MainMenuContainer extends LinearLayout {

    public MainMenuContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Measures the pages again after one of them changed its content. */
    public void refreshLayout() {
        requestLayout();
    }
}
