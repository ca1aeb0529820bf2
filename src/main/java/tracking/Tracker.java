package tracking;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;

/**
 * Collects the events of the trip being ordered and hands them to {@link Analytics} on flush;
 * stopping drops what was not handed on.
 */
public class Tracker {

    private static final Tracker INSTANCE = new Tracker();

    private final List<String> events = new ArrayList<>();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void trackCrewSelected() {
        events.add("on_trip_crew_selected");
    }

    public void flush() {
        for (String event : events) {
            Analytics.getInstance().logEvent(event, new Bundle());
        }
        events.clear();
    }

    public void stop() {
        events.clear();
    }

    public void stopTracking() {
        stop();
    }
}
