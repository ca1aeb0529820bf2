package roadevents;

import java.util.List;

import roadeventmodels.RoadEvent;

/**
 * The name the map's long press uses for {@link RoadEvents}.
 */
public class RoadEventsManager {

    private static final RoadEventsManager INSTANCE = new RoadEventsManager();

    public static RoadEventsManager getInstance() {
        return INSTANCE;
    }

    public List<RoadEvent> getRoadEvents() {
        return RoadEvents.getInstance().getEvents();
    }

    public boolean isEnabled() {
        return RoadEvents.getInstance().isAvailable();
    }
}
