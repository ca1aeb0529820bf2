/*
 * Singleton exposing a single user switch that is backed by the shared settings.
 */
package user;

import settings.SettingsHolder;

/**
 * The user's own switches.
 */
public class UserSession {

    private static final UserSession INSTANCE = new UserSession();

    public static UserSession getInstance() {
        return INSTANCE;
    }

    /**
     * Returns isLongPressable, so this switch always follows that setting.
     */
    public boolean isRoadEventsEnabled() {
        return SettingsHolder.getInstance().isLongPressable();
    }
}
