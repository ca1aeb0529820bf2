/*
 * Keeps three SharedPreferences files apart: "payment_prefs" for the current method, bonus switch,
 * Google Pay token and each client's method; "payment_orders" for every per-order entry; and
 * "payment_cards" for the selected card, the last deleted card and each client's card. Every write
 * goes through apply, so a read right after it sees the new value while the disk write finishes in
 * the background. Methods that take a long order id and methods that take a String id build the
 * same key, so key(42L, "card") and key("42", "card") both give "42.card" and the two families
 * share entries.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import clients.ClientInfoHolder;
import models.ActiveOrder;
import orders.OrderManager;
import ru.zenrenix.taxophone.TaxophoneApp;

/**
 * The payment choices and per-order payment flags, kept in SharedPreferences. Per-order entries
 * are keyed "orderId.name"; the order id "0" stands for the time before an order exists.
 */
public final class PaymentPrefs {

    private PaymentPrefs() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApp.getInstance().getSharedPreferences("payment_prefs", Context.MODE_PRIVATE);
    }

    private static SharedPreferences orders() {
        return TaxophoneApp.getInstance().getSharedPreferences("payment_orders", Context.MODE_PRIVATE);
    }

    private static SharedPreferences cards() {
        return TaxophoneApp.getInstance().getSharedPreferences("payment_cards", Context.MODE_PRIVATE);
    }

    /**
     * Plain concatenation with a dot: order 42 and "card" give "42.card", and a null id gives
     * "null.card".
     */
    private static String key(Object orderId, String name) {
        return orderId + "." + name;
    }

    /** The active order's id, or "0" when there is none. */
    private static String currentKey() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        return order != null ? String.valueOf(order.getId()) : "0";
    }

    /**
     * Reads the key set once, queues every matching removal on one editor and applies them
     * together; getSharedPreferences returns the same instance for the same name, so the scan and
     * the editor act on one file.
     */
    private static void removeOrderEntries(String prefix) {
        SharedPreferences.Editor editor = orders().edit();
        for (String key : orders().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * An absent flag reads back as false, so removing a flag's key and writing false look the same
     * to getOrderFlag.
     */
    private static void putOrderFlag(Object orderId, String name, boolean value) {
        orders().edit().putBoolean(key(orderId, name), value).apply();
    }

    private static boolean getOrderFlag(Object orderId, String name) {
        return orders().getBoolean(key(orderId, name), false);
    }

    // The current choice

    /** "card", "cash", "cashless", "gPay", "qr" or "cashless_n_cash"; never null, "" when none. */
    public static String getPaymentMethod() {
        return prefs().getString("method", "");
    }

    public static void setPaymentMethod(String method) {
        prefs().edit().putString("method", method).apply();
    }

    public static String getCurrentPaymentType() {
        return getPaymentMethod();
    }

    public static String getSelectedCardId() {
        return cards().getString("selected", null);
    }

    /** The card chosen last, which is also the current client's card (getClientCardId). */
    public static void setSelectedCardId(String cardId) {
        // The selection and the client's copy are written by two separate apply calls, and the
        // client id is taken from ClientInfoHolder at the moment of the call.
        cards().edit().putString("selected", cardId).apply();
        saveClientCardId(cardId, ClientInfoHolder.getInstance().getCurrentClientId());
    }

    public static boolean isUseBonus() {
        return prefs().getBoolean("use_bonus", false);
    }

    public static void setUseBonus(boolean useBonus) {
        prefs().edit().putBoolean("use_bonus", useBonus).apply();
    }

    public static void setClientId(int clientId) {
        prefs().edit().putInt("client_id", clientId).apply();
    }

    /** Files the Google Pay transaction under the active order, or "0" before one exists. */
    public static void setTransactionJson(String json) {
        // An entry written before an order exists stays under "0" and is not moved once the order
        // has an id, so reading it back needs getTransactionJson("0").
        orders().edit().putString(key(currentKey(), "transaction"), json).apply();
    }

    public static void saveGpayTransaction(String json) {
        setTransactionJson(json);
    }

    public static String getTransactionJson(String orderId) {
        return orders().getString(key(orderId, "transaction"), null);
    }

    public static String getConfigJson(String orderId) {
        return orders().getString(key(orderId, "config"), null);
    }

    public static void saveGpayToken(String token) {
        prefs().edit().putString("gpay_token", token).apply();
    }

    /** Marks the active order paid through Google Pay. */
    public static void setGpayPaid(boolean paid) {
        // Written as "<id>.gpay_paid", which isOrderPaid reads and clearOrderGpay removes together
        // with the transaction JSON.
        putOrderFlag(currentKey(), "gpay_paid", paid);
    }

    /** The id of the card deleted last. */
    public static void saveCardId(String cardId) {
        cards().edit().putString("deleted", cardId).apply();
    }

    // The choice stored per order

    /** Stores the current method, card and bonus flag under the active order, or "0". */
    public static void commit() {
        String order = currentKey();
        // The three values go through one editor and one apply. A null selected card makes
        // putString remove the "card" key, so getStoredSelectedCardId then falls back to the
        // current selection.
        orders().edit().putString(key(order, "method"), getPaymentMethod())
                .putString(key(order, "card"), getSelectedCardId())
                .putBoolean(key(order, "bonus"), isUseBonus()).apply();
    }

    /** The stored method, or the current one when none is stored. */
    public static String getStoredMethod(String orderId) {
        // With "42.method" absent and the current method "cash", getStoredMethod("42") returns
        // "cash".
        return orders().getString(key(orderId, "method"), getPaymentMethod());
    }

    public static String getStoredSelectedCardId(String orderId) {
        return orders().getString(key(orderId, "card"), getSelectedCardId());
    }

    public static boolean getStoredUseBonus(String orderId) {
        return orders().getBoolean(key(orderId, "bonus"), isUseBonus());
    }

    /** Removes every entry of the order. */
    public static void removeKey(String orderId) {
        // The trailing dot keeps the match to this order: "4." removes "4.card" but not "42.card".
        // Per-user entries such as "4.cashless.<user>" go as well.
        removeOrderEntries(orderId + ".");
    }

    public static void clearOrder(String orderId) {
        removeKey(orderId);
    }

    /** The card used for the order. */
    public static String getSavedCardId(String orderId) {
        // Reads the same "card" key that commit and saveOrderCardNumber write, but falls back to
        // "" where getStoredSelectedCardId falls back to the current selection.
        return orders().getString(key(orderId, "card"), "");
    }

    public static String getOrderCardNumber(long orderId) {
        return getSavedCardId(String.valueOf(orderId));
    }

    public static void saveOrderCardNumber(long orderId, String cardId) {
        // Overwrites any card that commit stored for the same order, and commit overwrites this
        // one.
        orders().edit().putString(key(orderId, "card"), cardId).apply();
    }

    public static void clearOrderCardNumber(long orderId) {
        orders().edit().remove(key(orderId, "card")).apply();
    }

    public static void clearOrderPrefs() {
        // Drops every order's entries, including those filed under "0".
        orders().edit().clear().apply();
    }

    public static void clearCardPrefs() {
        // Also drops the selected card, the deleted card id and every client's card, since all
        // three live in this file.
        cards().edit().clear().apply();
    }

    // Per client

    public static void saveClientCardId(String cardId, int clientId) {
        // The int id here and the String id of getClientCardId meet in one key when the String is
        // the int's decimal form: 7 and "7" both use "client.7".
        cards().edit().putString("client." + clientId, cardId).apply();
    }

    public static String getClientCardId(String clientId) {
        return cards().getString("client." + clientId, null);
    }

    public static void clearClientCardId(String clientId) {
        cards().edit().remove("client." + clientId).apply();
    }

    public static void saveClientPaymentType(String type, int clientId) {
        prefs().edit().putString("client_type." + clientId, type).apply();
    }

    /** The client's saved method; "" when none. */
    public static String getClientPaymentType(int clientId) {
        // Lives in "payment_prefs", apart from the client's card in "payment_cards", so
        // clearCardPrefs leaves it in place.
        return prefs().getString("client_type." + clientId, "");
    }

    public static String getClientPaymentMethod(int clientId) {
        return getClientPaymentType(clientId);
    }

    public static void clearClientPaymentType(int clientId) {
        prefs().edit().remove("client_type." + clientId).apply();
    }

    // Per order and user

    public static void startOrder(String orderId, String userId) {
        // One entry per order and user; confirmOrder writes the same key, so the last call wins.
        orders().edit().putString(key(orderId, "state." + userId), "started").apply();
    }

    public static void confirmOrder(String orderId, String userId) {
        orders().edit().putString(key(orderId, "state." + userId), "confirmed").apply();
    }

    public static boolean isOrderCashless(String orderId, String userId) {
        return getOrderFlag(orderId, "cashless." + userId);
    }

    public static void setOrderCashless(boolean cashless, String orderId, String userId) {
        // Stored as "<orderId>.cashless.<userId>", which clearOrderCashless removes for every user
        // by prefix.
        putOrderFlag(orderId, "cashless." + userId, cashless);
    }

    public static boolean isOrderAutopay(String orderId, String userId) {
        return getOrderFlag(orderId, "autopay." + userId);
    }

    public static void setOrderAutopay(String orderId, String userId, boolean autopay) {
        putOrderFlag(orderId, "autopay." + userId, autopay);
    }

    public static String getTransactionId(String userId, String orderUid) {
        return orders().getString(key(orderUid, "transaction_id." + userId), null);
    }

    // Per order

    public static void markOrderCardRequested(String orderId) {
        putOrderFlag(orderId, "card_requested", true);
    }

    public static void unmarkOrderCardRequested(String orderId) {
        // Removing the key is enough to clear the mark, since an absent flag reads as false.
        orders().edit().remove(key(orderId, "card_requested")).apply();
    }

    public static boolean isOrderCardRequested(String orderId) {
        return getOrderFlag(orderId, "card_requested");
    }

    public static void clearOrderGpay(long orderId) {
        orders().edit().remove(key(orderId, "gpay_paid")).remove(key(orderId, "transaction")).apply();
    }

    public static void clearOrderTips(long orderId) {
        orders().edit().remove(key(orderId, "tips_shown")).remove(key(orderId, "tips_sent")).apply();
    }

    public static void clearOrderCashless(long orderId) {
        // The prefix has no trailing dot, so for order 42 it removes "42.cashless" and every
        // "42.cashless.<user>" entry.
        removeOrderEntries(key(orderId, "cashless"));
    }

    public static void saveTransactionStatus(long orderId, String status) {
        orders().edit().putString(key(orderId, "transaction_status"), status).apply();
    }

    public static void clearOrderTransaction(long orderId) {
        orders().edit().remove(key(orderId, "transaction_status")).apply();
    }

    public static void markOrderPaymentShown(long orderId) {
        putOrderFlag(orderId, "payment_shown", true);
    }

    public static void clearOrderPayment(long orderId) {
        orders().edit().remove(key(orderId, "payment_shown")).apply();
    }

    public static boolean isOrderPaid(long orderId) {
        return getOrderFlag(orderId, "gpay_paid");
    }

    public static boolean isOrderHoldCompleted(long orderId) {
        return getOrderFlag(orderId, "hold_completed");
    }

    public static String getOrderHoldId(long orderId) {
        return orders().getString(key(orderId, "hold_id"), null);
    }

    public static void clearOrderHold(long orderId) {
        // Removes the hold id and the completed flag in one apply.
        orders().edit().remove(key(orderId, "hold_id")).remove(key(orderId, "hold_completed")).apply();
    }

    public static boolean isOrderRated(long orderId) {
        return getOrderFlag(orderId, "rated");
    }

    public static void markOrderRated(long orderId) {
        putOrderFlag(orderId, "rated", true);
    }

    public static void markOrderTipsShown(long orderId) {
        putOrderFlag(orderId, "tips_shown", true);
    }

    public static boolean isOrderTipsSent(long orderId) {
        return getOrderFlag(orderId, "tips_sent");
    }

    public static void setOrderBonusUsed(long orderId, boolean used) {
        putOrderFlag(orderId, "bonus_used", used);
    }

    public static void setOrderCvcRequired(long orderId, boolean required) {
        putOrderFlag(orderId, "cvc", required);
    }

    public static boolean isOrderCvcRequired(long orderId) {
        return getOrderFlag(orderId, "cvc");
    }

    /** The card payment of the order that waits to be settled. */
    public static void savePaymentId(long orderId, String paymentId) {
        orders().edit().putString(key(orderId, "payment_id"), paymentId).apply();
    }

    public static String getPaymentId(String orderId) {
        // Same key as savePaymentId: savePaymentId(42, ...) and getPaymentId("42") both use
        // "42.payment_id".
        return orders().getString(key(orderId, "payment_id"), null);
    }

    public static void clearPaymentId(String orderId) {
        orders().edit().remove(key(orderId, "payment_id")).apply();
    }
}
