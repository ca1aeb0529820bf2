/*
 * Hands out the single shared AppSettings instance; getSettings returns that same object each
 * call.
 */
package settings;

/**
 * Hands out the app settings.
 */
public class SettingsProvider {

    private static final SettingsProvider INSTANCE = new SettingsProvider();

    public static SettingsProvider getInstance() {
        return INSTANCE;
    }

    public AppSettings getSettings() {
        return AppSettings.getInstance();
    }
}
