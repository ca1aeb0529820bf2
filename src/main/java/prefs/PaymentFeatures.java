package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * Payment features switched on for this app and server, kept in SharedPreferences.
 */
public final class PaymentFeatures {

    private PaymentFeatures() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApp.getInstance().getSharedPreferences("payment_features", Context.MODE_PRIVATE);
    }

    /** The card commission added to an amount when it applies. */
    public static double getCommission() {
        return prefs().getFloat("commission", 0f);
    }

    public static String getCommissionText() {
        return prefs().getString("commission_text", "");
    }

    public static double getMaxAmount() {
        return prefs().getFloat("max_amount", 100000f);
    }

    public static double getMinAmount() {
        return prefs().getFloat("min_amount", 0f);
    }

    public static boolean isCardsEnabled() {
        return prefs().getBoolean("cards", true);
    }

    public static boolean isCashAllowed() {
        return prefs().getBoolean("cash", true);
    }

    /** SBP, the fast payment system paid through a QR code. */
    public static boolean isSbpEnabled() {
        return prefs().getBoolean("sbp", false);
    }

    public static boolean isStoredCardsEnabled() {
        return prefs().getBoolean("stored_cards", true);
    }

    public static boolean isTipsEnabled() {
        return prefs().getBoolean("tips", true);
    }
}
