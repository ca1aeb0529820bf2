package settings;

/**
 * Taxi settings of the signed-in user, kept with {@link AppSettings}.
 */
public class TaxiSettings {

    private static final TaxiSettings INSTANCE = new TaxiSettings();

    public static TaxiSettings getInstance() {
        return INSTANCE;
    }

    /** Orders kept for an authorized user beyond the current ones; added to the orders badge. */
    public int getExtraOrdersCount() {
        return AppSettings.prefs().getInt("extra_orders_count", 0);
    }
}
