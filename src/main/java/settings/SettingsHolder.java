package settings;

/**
 * Map settings, kept with {@link AppSettings}.
 */
public class SettingsHolder {

    private static final SettingsHolder INSTANCE = new SettingsHolder();

    public static SettingsHolder getInstance() {
        return INSTANCE;
    }

    /** A long press on the map reports a road event; this is the road-events switch. */
    public boolean isLongPressable() {
        return AppSettings.prefs().getBoolean("road_events_enabled", true);
    }
}
