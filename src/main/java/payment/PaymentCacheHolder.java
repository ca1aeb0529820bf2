package payment;

/**
 * The payment caches held in memory.
 */
public final class PaymentCacheHolder {

    private PaymentCacheHolder() {
    }

    public static void clear() {
        PaymentManager.getInstance().clearAllCards();
    }
}
