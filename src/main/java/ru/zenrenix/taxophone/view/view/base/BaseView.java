package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/** A view that rebuilds itself on refresh() and handles the soft keyboard for its field. */
public abstract class BaseView extends FrameLayout {

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void refresh();

    protected void hideKeyboard(View v) {
        inputMethodManager().hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Shows the keyboard for the field that takes the focus next. */
    protected void showKeyboard() {
        post(() -> {
            View focused = findFocus();
            if (focused != null) {
                inputMethodManager().showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    protected boolean isInputFocused() {
        return findFocus() instanceof EditText;
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
