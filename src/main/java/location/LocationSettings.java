package location;

import settings.SettingsHolder;

/**
 * The name the map set-up uses for {@link SettingsHolder}'s long-press switch.
 */
public class LocationSettings {

    private static final LocationSettings INSTANCE = new LocationSettings();

    public static LocationSettings getInstance() {
        return INSTANCE;
    }

    public boolean isLongPressEnabled() {
        return SettingsHolder.getInstance().isLongPressable();
    }
}
