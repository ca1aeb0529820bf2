/*
 * Names the seven marker sets the map can show; the constants carry no data.
 */
package states;

/** Which markers the map shows. */
public enum MarkersDisplayType {
    CHAT,
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    DRIVER_LOCATION,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDER_EDIT,
    RIPPLE_ANIMATION
}
