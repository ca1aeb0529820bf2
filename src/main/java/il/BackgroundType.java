package il;

/** The background a bar or button is drawn on. */
public enum BackgroundType {
    WHITE
}
