package config;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * Switches of the order screen and the current region, kept in SharedPreferences.
 */
public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApp.getInstance().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    /** Search controls are left out of the order screen. */
    public boolean isSimplifiedMode() {
        return prefs().getBoolean("simplified_mode", false);
    }

    /** An expanded order panel stays expanded when the order state changes. */
    public boolean isPanelPinned() {
        return prefs().getBoolean("panel_pinned", false);
    }

    public boolean isModeEnabled() {
        return prefs().getBoolean("mode_enabled", false);
    }

    public void enableMode() {
        prefs().edit().putBoolean("mode_enabled", true).apply();
    }

    public void disableMode() {
        prefs().edit().putBoolean("mode_enabled", false).apply();
    }

    /** The order content is not refreshed while frozen. */
    public boolean isContentFrozen() {
        return prefs().getBoolean("content_frozen", false);
    }

    public int getRegionId() {
        return prefs().getInt("region_id", 0);
    }

    public void setRegionId(int regionId) {
        prefs().edit().putInt("region_id", regionId).apply();
    }
}
