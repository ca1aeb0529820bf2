/*
 * Plays two queues of animation steps side by side and calls the callback once, after both are
 * drained. Each queue advances through the end hook of AnimationStep.play, and the steps are taken
 * out by poll, so both queues are empty afterwards. enqueue and run just call start.
 */
package crewstatus;

import java.util.Queue;

import animation.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

/**
 * Plays the order sheet's animations: two queues of steps side by side, the steps of each one
 * after another, and then the callback.
 */
public class CrewStatusHolder {

    public void start(Queue<AnimationStep> foreground, Queue<AnimationStep> background,
                      AnimationUtils.Callback callback) {
        // The count lives in a one-element array because the lambda can't change a local. For
        // example, foreground ends first (2→1), then background ends (1→0) and the callback runs.
        int[] playing = {2};
        AnimationUtils.Callback done = () -> {
            if (--playing[0] == 0 && callback != null) {
                callback.onEnd();
            }
        };
        play(foreground, done);
        play(background, done);
    }

    public void enqueue(Queue<AnimationStep> foreground, Queue<AnimationStep> background,
                        AnimationUtils.Callback callback) {
        start(foreground, background, callback);
    }

    public void run(Queue<AnimationStep> foreground, Queue<AnimationStep> background,
                    AnimationUtils.Callback callback) {
        start(foreground, background, callback);
    }

    private static void play(Queue<AnimationStep> steps, AnimationUtils.Callback done) {
        AnimationStep step = steps.poll();
        // An empty queue reports done at once, so two empty queues call the callback before start
        // returns.
        if (step == null) {
            done.onEnd();
        } else {
            // AnimationStep also runs its end hook on cancel, so a cancelled step still moves the
            // chain on.
            step.play(() -> play(steps, done));
        }
    }
}
