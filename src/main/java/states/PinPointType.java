package states;

/** Kind of route point a pin stands for. */
public enum PinPointType {
    DEPARTURE,
    ARRIVAL
}
