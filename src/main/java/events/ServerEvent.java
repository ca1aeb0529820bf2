package events;

/** An event the server pushes; the select-crew screen ignores it. */
public class ServerEvent {
}
