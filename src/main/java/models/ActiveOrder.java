package models;

/**
 * The order the client is following, as the taxi server reports it.
 */
public class ActiveOrder {

    private long id;
    private String uid;
    private String state;
    private int clientId;

    public ActiveOrder(long id, String uid, String state, int clientId) {
        this.id = id;
        this.uid = uid;
        this.state = state;
        this.clientId = clientId;
    }

    public long getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    /** The order's state on the server, e.g. "calc_completed" once the cost is calculated. */
    public String getState() {
        return state;
    }

    /** The client the order is paid by; 0 or below when none is set. */
    public int getClientId() {
        return clientId;
    }
}
