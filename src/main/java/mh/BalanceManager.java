package mh;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import paymentapi.ApiClient;
import ph.BalanceEntry;
import ne.ReferralInfo;
import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * The user's balances as last loaded from the server: the cashless account (its balance, whether
 * the client holds one and whether it is blocked) and the amounts held on the user's cards, keyed
 * by card id, with the card of the latest hold as the current one.
 */
public class BalanceManager {

    private static final BalanceManager INSTANCE = new BalanceManager();

    private volatile Balances balances = new Balances();

    public static BalanceManager getInstance() {
        return INSTANCE;
    }

    /** Blocking: loads the balances from the server and keeps them. */
    public void loadBalances() throws IOException {
        balances = ApiClient.get("/balance", Balances.class);
    }

    /** Blocking: tops up the cashless account by the amount and keeps the balances that follow. */
    public void topUp(double amount) throws IOException {
        balances = ApiClient.post("/balance/topup", Collections.singletonMap("amount", amount), Balances.class);
    }

    /** Blocking: enters a promo code, which the server refuses unless it holds it; keeps the balances that follow. */
    public void applyPromoCode(String code) throws IOException {
        balances = ApiClient.post("/balance/promo", Collections.singletonMap("code", code), Balances.class);
    }

    /** Blocking: asks the server for an invoice of the amount for the cashless account. */
    public void requestInvoice(double amount) throws IOException {
        ApiClient.post("/balance/invoice", Collections.singletonMap("amount", amount), null);
    }

    /** Null when the client has no cashless account. */
    public String getBalanceString() {
        Double balance = balances.balance;
        return balance != null ? String.valueOf(balance) : null;
    }

    /** The cashless balance, 0 without an account. */
    public double getBalance() {
        Double balance = balances.balance;
        return balance != null ? balance : 0;
    }

    public boolean isBalanceFromClient() {
        return balances.fromClient;
    }

    public boolean isBalanceBlocked() {
        return balances.blocked;
    }

    public boolean hasBalanceEntries() {
        return !balances.entries.isEmpty();
    }

    public String getCurrentId() {
        return balances.currentId;
    }

    /** Null for an unknown id. */
    public BalanceEntry getEntry(String id) {
        return balances.entries.get(id);
    }

    /** The promo and referral programmes: on at all, offering promo codes only. */
    public boolean isBonusActive() {
        return balances.bonusActive;
    }

    public boolean isPromoOnly() {
        return balances.promoOnly;
    }

    public String getPromoTitle() {
        return balances.promoTitle;
    }

    /** The user has entered a promo code. */
    public boolean isPromoActive() {
        return balances.promoActive;
    }

    /** The entered promo has been spent on a trip. */
    public boolean isPromoUsed() {
        return balances.promoUsed;
    }

    public String getPromoCode() {
        return balances.promoCode;
    }

    /** The user's referral reward is active. */
    public boolean isReferralActive() {
        return balances.referralActive;
    }

    public String getReferralSubtitle() {
        return balances.referralSubtitle;
    }

    private static class Balances {
        Double balance;
        boolean fromClient;
        boolean blocked;
        String currentId;
        Map<String, BalanceEntry> entries = new HashMap<>();
        boolean bonusActive;
        boolean promoOnly;
        String promoTitle;
        boolean promoActive;
        boolean promoUsed;
        String promoCode;
        boolean referralActive;
        String referralSubtitle;
        ReferralInfo referral;
        boolean rateDue;
    }

    public ReferralInfo getReferralInfo() {
        return balances.referral;
    }

    /** Sharing is offered once, while the referral reward is active. */
    public boolean shouldShowSharing() {
        return isReferralActive() && !flags().getBoolean("sharing_shown", false);
    }

    public void markSharingShown() {
        flags().edit().putBoolean("sharing_shown", true).apply();
    }

    /** Until the user has rated the app or refused to. */
    public boolean isRateEnabled() {
        return !flags().getBoolean("rate_handled", false);
    }

    public void markRateHandled() {
        flags().edit().putBoolean("rate_handled", true).apply();
    }

    /** The server finds the user has paid for enough trips to be asked. */
    public boolean shouldAskRate() {
        return balances.rateDue;
    }

    private static SharedPreferences flags() {
        return TaxophoneApp.getInstance().getSharedPreferences("balance_flags", Context.MODE_PRIVATE);
    }
}
