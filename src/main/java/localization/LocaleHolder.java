package localization;

import java.util.Locale;

/**
 * The locale the app formats numbers and texts in.
 */
public class LocaleHolder {

    private static final LocaleHolder INSTANCE = new LocaleHolder();

    public static LocaleHolder getInstance() {
        return INSTANCE;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }
}
