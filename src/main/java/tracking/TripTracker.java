package tracking;

/**
 * The name the order finish uses for {@link Tracker}.
 */
public class TripTracker {

    private static final TripTracker INSTANCE = new TripTracker();

    public static TripTracker getInstance() {
        return INSTANCE;
    }

    public void reset() {
        Tracker.getInstance().stop();
    }
}
