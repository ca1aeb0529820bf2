package analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own analytics: events are queued in memory and logged; a flush logs and empties the
 * queue. No analytics service is behind it.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static final Analytics INSTANCE = new Analytics();

    private final List<String> queue = new ArrayList<>();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    /** Nothing to set up: the queue lives as long as the app. */
    public void init() {
    }

    public synchronized void logEvent(String name, Bundle params) {
        queue.add(name);
        Log.i(TAG, name + " " + params);
    }

    public void logCardCount(int count) {
        Bundle params = new Bundle();
        params.putInt("count", count);
        logEvent("card_count", params);
    }

    public synchronized void flushEvents() {
        Log.i(TAG, "sent " + queue);
        queue.clear();
    }

    public void sendEvents() {
        flushEvents();
    }

    public void sendEvent(String name, Bundle params) {
        logEvent(name, params);
    }

    public void flush() {
        flushEvents();
    }

    /** A session ends by sending its events. */
    public void resetSession() {
        flushEvents();
    }

    /** Logs the screen's name and class as a "screen_view" event. */
    public void sendScreenView(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClass.getSimpleName());
        logEvent("screen_view", params);
    }

    public void trackScreen(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        sendScreenView(activity, screenName, screenClass, params);
    }

    public void trackSharingShown() {
        logEvent("sharing_shown", new Bundle());
    }

    public void trackPaymentSuccess() {
        logEvent("payment_success", new Bundle());
    }

    public void trackPaymentOptionsShown() {
        logEvent("payment_options_shown", new Bundle());
    }

    public void trackCompletionShown() {
        logEvent("completion_shown", new Bundle());
    }

    public void trackOrderFinished() {
        logEvent("order_finished", new Bundle());
    }

    public void trackRateDialogAction(String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        logEvent("rate_dialog", params);
    }

    public void trackCompletionClosed() {
        logEvent("completion_closed", new Bundle());
    }
}
