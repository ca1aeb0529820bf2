package ordermodel;

import crewstate.RoadEventInfo;

/**
 * A tap on a map marker: the code is the crew id, or -105 for a road event, whose id it carries.
 */
public class OrderEvent extends RoadEventInfo {

    private Integer code;

    public OrderEvent(Integer code, long roadEventId) {
        super(roadEventId);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
