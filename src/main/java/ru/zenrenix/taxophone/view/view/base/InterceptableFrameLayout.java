package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** While interceptable, takes every touch from its children, so its own OnTouchListener routes it. */
public class InterceptableFrameLayout extends FrameLayout {

    private boolean interceptable;

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptable || super.onInterceptTouchEvent(ev);
    }

    /** The gesture stays here after the listener has routed its press. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return interceptable || super.onTouchEvent(event);
    }
}
