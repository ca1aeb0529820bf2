package ordermodel;

/** Tab of the crew list. */
public enum CrewTab {
    NEAREST
}
