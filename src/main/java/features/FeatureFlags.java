package features;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * Feature switches of this app build, kept in SharedPreferences; all are on unless set off.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApp.getInstance().getSharedPreferences("feature_flags", Context.MODE_PRIVATE);
    }

    public static boolean isCardBindingEnabled() {
        return prefs().getBoolean("card_binding", true);
    }

    public static boolean isGooglePayEnabled() {
        return prefs().getBoolean("google_pay", true);
    }

    /** Paying after the trip's cost has been calculated. */
    public static boolean isPostPaymentEnabled() {
        return prefs().getBoolean("post_payment", true);
    }

    public static boolean isTipsEnabled() {
        return prefs().getBoolean("tips", true);
    }
}
