package settings;

/**
 * The news switch, kept with {@link AppSettings}.
 */
public class Prefs {

    private static final Prefs INSTANCE = new Prefs();

    public static Prefs getInstance() {
        return INSTANCE;
    }

    /** The news screen opens when an order screen is created. */
    public boolean isEnabled() {
        return AppSettings.prefs().getBoolean("news_on_start", false);
    }
}
