package tracking;

/**
 * Whether the device's position is being followed in the background.
 */
public class LocationTracker {

    private static final LocationTracker INSTANCE = new LocationTracker();

    private boolean tracking;

    public static LocationTracker getInstance() {
        return INSTANCE;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void stopTracking() {
        setTracking(false);
    }
}
