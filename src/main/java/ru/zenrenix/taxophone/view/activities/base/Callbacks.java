package ru.zenrenix.taxophone.view.activities.base;

/** Callback types the screens hand to their views. */
public interface Callbacks {

    /** A continuation to run once. */
    interface Action {
        void perform();
    }
}
