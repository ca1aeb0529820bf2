package states;

/** What the order content view shows. */
public enum OrderDisplayState {
    ORDER_AUTO_SEARCH,
    SELECTING_AVAILABLE_CREW,
    UPDATING_CREATED_ORDER_STATE
}
