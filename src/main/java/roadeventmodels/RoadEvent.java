package roadeventmodels;

/**
 * A road event (accident, police) shown on the map, as the server reports it.
 */
public class RoadEvent {

    private long id;

    public long getId() {
        return id;
    }
}
