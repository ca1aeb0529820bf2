package orderdata;

import java.util.List;

import models.GeoPoint;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The route of an order: its points (departure first), the point being edited and the crew type.
 */
public class RouteInfo {

    /** Result codes of an order check. */
    public static final int STATE_READY = 1;
    public static final int STATE_WAITING = 2;

    private List<GeoPoint> points;
    private int editedPointIndex;
    private CrewType crewType;
    private boolean routeStarted;
    private boolean availabilityChecked;

    public int getEditedPointIndex() {
        return editedPointIndex;
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    public int getPointsCount() {
        return points != null ? points.size() : 0;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public void setRouteStarted(boolean routeStarted) {
        this.routeStarted = routeStarted;
    }

    public void setAvailabilityChecked(boolean availabilityChecked) {
        this.availabilityChecked = availabilityChecked;
    }

    /** Result of an order check: code STATE_READY, STATE_WAITING or another code for an error. */
    public static class Result {
        public int code;
        /** While waiting: the id of the order whose change awaits the driver. */
        public String data;
    }

    /** Parts of a route an edit may change. */
    public enum Section {
        ALL,
        ADDRESSES
    }
}
