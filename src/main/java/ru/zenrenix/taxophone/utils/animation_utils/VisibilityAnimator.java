package ru.zenrenix.taxophone.utils.animation_utils;

/** Another name of {@link ViewAnimations}. */
public class VisibilityAnimator extends ViewAnimations {
}
