package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

/**
 * One step of an animation: a view fades to an alpha and slides to a Y translation, with hooks
 * when it starts and ends. Shown (true) makes the view visible first, fading in from 0 if it was
 * not; shown false makes it GONE at the end; null leaves its visibility.
 */
public class AnimationStep {

    private static final long DURATION = 200;

    private final View view;
    private final float alpha;
    private final float translationY;
    @Nullable
    private final Boolean shown;
    @Nullable
    private final Runnable onStart;
    @Nullable
    private final Runnable onEnd;

    public AnimationStep(View view, float alpha, float translationY, @Nullable Boolean shown,
                         @Nullable Runnable onStart, @Nullable Runnable onEnd) {
        this.view = view;
        this.alpha = alpha;
        this.translationY = translationY;
        this.shown = shown;
        this.onStart = onStart;
        this.onEnd = onEnd;
    }

    /** Plays the step, then runs {@code next}; the ending runs also when the animation is cancelled. */
    public void play(@Nullable AnimationUtils.Callback next) {
        if (Boolean.TRUE.equals(shown) && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        float fromAlpha = view.getAlpha();
        float fromY = view.getTranslationY();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            view.setAlpha(fromAlpha + (alpha - fromAlpha) * f);
            view.setTranslationY(fromY + (translationY - fromY) * f);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (onStart != null) {
                    onStart.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (Boolean.FALSE.equals(shown)) {
                    view.setVisibility(View.GONE);
                }
                if (onEnd != null) {
                    onEnd.run();
                }
                if (next != null) {
                    next.onEnd();
                }
            }
        });
        animator.start();
    }
}
