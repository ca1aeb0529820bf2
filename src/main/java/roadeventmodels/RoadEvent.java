package roadeventmodels;

/**
 * A road event (accident, police) shown on the map, as the server reports it.
 */
public class RoadEvent {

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
