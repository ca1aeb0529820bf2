package ni;

/**
 * How times of day are written.
 */
public enum TimeFormat {
    DEFAULT("HH:mm");

    private final String pattern;

    TimeFormat(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
