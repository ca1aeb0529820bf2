package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A view declared in a layout that rebuilds its content on refresh(). */
public abstract class BaseLayoutView extends FrameLayout {

    /** Whoever sizes or fills this view: told after each rebuild. */
    public interface ContentListener {
        void onContentChanged(View v);
    }

    private ContentListener contentListener;

    public BaseLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void refresh();

    public void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    protected void notifyContentChanged(View v) {
        if (contentListener != null) {
            contentListener.onContentChanged(v);
        }
        v.requestLayout();
    }
}
