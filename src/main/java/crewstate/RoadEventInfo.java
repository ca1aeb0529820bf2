package crewstate;

/**
 * Points at a road event on the map; -1 when it points at none.
 */
public class RoadEventInfo {

    private long roadEventId;

    public RoadEventInfo(long roadEventId) {
        this.roadEventId = roadEventId;
    }

    public long getRoadEventId() {
        return roadEventId;
    }
}
