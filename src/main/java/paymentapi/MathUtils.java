package paymentapi;

import android.content.Context;

import java.util.Currency;
import java.util.Locale;

import settings.AppSettings;

/**
 * Amount and currency helpers of the payment code.
 */
public final class MathUtils {

    private MathUtils() {
    }

    public static double min(double a, double b) {
        return Math.min(a, b);
    }

    /** The amount as the server takes it, e.g. 150.5 gives "150.50". */
    public static String formatAmount(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /** Decimal places of an ISO 4217 currency, e.g. 2 for "RUB". */
    public static int getCurrencyDigits(String currency) {
        return Currency.getInstance(currency).getDefaultFractionDigits();
    }

    /** The symbol of the app's currency in the context's locale. */
    public static String getCurrencySymbol(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return Currency.getInstance(AppSettings.getCurrency()).getSymbol(locale);
    }
}
