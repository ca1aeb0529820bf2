package roadeventmodels;

import models.GeoPoint;

/**
 * A road event (accident, police) shown on the map at its point, as the server reports it.
 */
public class RoadEvent extends GeoPoint {

    private long id;
    private String type;

    public long getId() {
        return id;
    }

    /** What happened: one of {@code dialogs.ChatCallback.TYPES}. */
    public String getType() {
        return type;
    }
}
