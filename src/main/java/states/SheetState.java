package states;

/** Position of the order sheet over the map. */
public enum SheetState {
    COLLAPSED,
    EXPANDED,
    MAXIMIZED,
    SELECTION,
    STATUS
}
