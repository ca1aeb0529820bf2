package modes;

/** How the select-crew screen was opened. */
public enum SelectCrewMode {
    CREATING_NEW_ORDER,
    CREATING_AUTO_SEARCH_ORDER,
    RESTORING_EXISTING_ORDER
}
