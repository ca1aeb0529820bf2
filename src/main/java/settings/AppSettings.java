package settings;

import android.content.Context;
import android.content.SharedPreferences;

import mh.BalanceManager;
import ne.ReferralInfo;
import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * The app's settings, kept in SharedPreferences: the taxi server's address and what the server's
 * configuration switches on. Reached statically or through {@link #getInstance()}.
 */
public class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    static SharedPreferences prefs() {
        return TaxophoneApp.getInstance().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** The taxi server's base URL, e.g. {@code http://127.0.0.1:8080}; no address is fixed in the code. */
    public static String getServerUrl() {
        return prefs().getString("server_url", "");
    }

    public static void setServerUrl(String url) {
        prefs().edit().putString("server_url", url).apply();
    }

    // Payment: Google Pay merchant, currency, payment system and switches

    public static String getMerchantId() {
        return prefs().getString("merchant_id", "");
    }

    public static String getGatewayMerchantId() {
        return prefs().getString("gateway_merchant_id", "");
    }

    /** The ISO 4217 code of the currency prices are in. */
    public static String getCurrency() {
        return prefs().getString("currency", "RUB");
    }

    /** A String.format pattern for one amount, with no symbol. */
    public static String getCurrencyFormat() {
        return prefs().getString("currency_format", "%.2f");
    }

    public static String getGatewayName() {
        return prefs().getString("gateway_name", "");
    }

    public static String getMerchantName() {
        return prefs().getString("merchant_name", "");
    }

    public static String getPaymentSystemName() {
        return prefs().getString("payment_system_name", "");
    }

    public static String getOfertaUrl() {
        return prefs().getString("oferta_url", "");
    }

    public static int getPaymentProviderId() {
        return prefs().getInt("payment_provider_id", 0);
    }

    /** The provider whose payment config the taxi server keeps ("bisys"). */
    public static String getPaymentProvider() {
        return prefs().getString("payment_provider", "bisys");
    }

    /** "application" or "webform": where the card is confirmed. */
    public static String getPaymentMode() {
        return prefs().getString("payment_mode", "application");
    }

    public static boolean isGooglePayVerified() {
        return prefs().getBoolean("google_pay_verified", false);
    }

    public static boolean isGooglePayAllowed() {
        return prefs().getBoolean("google_pay_allowed", true);
    }

    public static boolean isFastPaymentAllowed() {
        return prefs().getBoolean("fast_payment_allowed", true);
    }

    public static boolean isTipsAllowed() {
        return prefs().getBoolean("tips_allowed", true);
    }

    public static boolean isCorporatePaymentAllowed() {
        return prefs().getBoolean("corporate_payment_allowed", true);
    }

    public static boolean isCardBindingAllowed() {
        return prefs().getBoolean("card_binding_allowed", true);
    }

    public static boolean isCashlessDisabled() {
        return prefs().getBoolean("cashless_disabled", false);
    }

    public static boolean isCardPaymentEnabled() {
        return prefs().getBoolean("card_payment_enabled", true);
    }

    public static boolean isPreauthEnabled() {
        return prefs().getBoolean("preauth_enabled", false);
    }

    public static boolean isHoldRequired() {
        return prefs().getBoolean("hold_required", false);
    }

    public static boolean isPaymentSystemEnabled() {
        return prefs().getBoolean("payment_system_enabled", true);
    }

    /** A failed automatic payment is retried without telling the client. */
    public static boolean isAutoRetryEnabled() {
        return prefs().getBoolean("payment_auto_retry", false);
    }

    public static boolean isThreeDsEnabled() {
        return prefs().getBoolean("three_ds_enabled", false);
    }

    /** Google Pay runs against its test environment. */
    public static boolean isTestEnvironment() {
        return prefs().getBoolean("test_environment", false);
    }

    // Order screen: crew selection, checks before creating, what follows a closed order

    /** The dispatch offers crews to choose from. */
    public static boolean isCrewSelectionEnabled() {
        return prefs().getBoolean("crew_selection_enabled", true);
    }

    /** The client may pick a crew by hand. */
    public static boolean canSelectCrew() {
        return prefs().getBoolean("manual_crew_selection", true);
    }

    public static boolean isManualSelectionAllowed() {
        return canSelectCrew();
    }

    public static boolean isOrderCheckRequired() {
        return prefs().getBoolean("order_check_required", false);
    }

    public static boolean isConfirmationRequired() {
        return prefs().getBoolean("confirmation_required", false);
    }

    public static boolean isPromoCodeEnabled() {
        return prefs().getBoolean("promo_code_enabled", false);
    }

    /** After an order is closed the screen starts a new order rather than staying on the old one. */
    public static boolean isReturnToNewOrder() {
        return prefs().getBoolean("return_to_new_order", true);
    }

    /** Balances show as plain amounts ("150.50") rather than as prices in a sentence. */
    public static boolean isDisplayAsMoney() {
        return prefs().getBoolean("display_as_money", false);
    }

    // The order finish's report: the referral and the launch

    private static Boolean firstLaunch;

    /** The referral loaded with the balances, until it has been reported once. */
    public static ReferralInfo getReferralInfo() {
        ReferralInfo info = BalanceManager.getInstance().getReferralInfo();
        return info != null && !info.getCode().equals(prefs().getString("referral_sent", null)) ? info : null;
    }

    public static void clearReferralInfo() {
        prefs().edit().putString("referral_sent", BalanceManager.getInstance().getReferralInfo().getCode()).apply();
    }

    /** The referral code the app was opened with; null when none. */
    public static String getReferralCode() {
        return prefs().getString("referral_code", null);
    }

    public static void clearReferralCode() {
        prefs().edit().remove("referral_code").apply();
    }

    /** True throughout the app's first run after install. */
    public static synchronized boolean isFirstLaunch() {
        if (firstLaunch == null) {
            firstLaunch = !prefs().getBoolean("launched", false);
            prefs().edit().putBoolean("launched", true).apply();
        }
        return firstLaunch;
    }
}
