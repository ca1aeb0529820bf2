package config;

import android.content.Context;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * What the dispatch configuration switches on, kept in SharedPreferences.
 */
public class ConfigHolder {

    private static final ConfigHolder INSTANCE = new ConfigHolder();

    public static ConfigHolder getInstance() {
        return INSTANCE;
    }

    /** Payment through the app is switched on by the dispatch. */
    public boolean isPaymentEnabled() {
        return TaxophoneApp.getInstance().getSharedPreferences("dispatch_config", Context.MODE_PRIVATE)
                .getBoolean("payment_enabled", true);
    }

    public boolean isEnabled() {
        return isPaymentEnabled();
    }
}
