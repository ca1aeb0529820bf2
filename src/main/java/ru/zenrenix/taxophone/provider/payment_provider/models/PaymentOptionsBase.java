/*
 * Carries an order's payment state to the taxi server in a Google Pay request: the total, the
 * payment and hold statuses, the pay system, the client's name, the chosen card, the Google Pay
 * merchant and transaction ids, and the order id. All fields are final and there are no getters,
 * so a changed state needs a new object.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The body of a Google Pay request to the taxi server: the order's payment state.
 */
public class PaymentOptionsBase {

    private final double totalSum;
    private final String paymentStatus;
    private final String holdStatus;
    private final String paymentSystem;
    private final String clientName;
    private final String selectedCardId;
    private final String gpayMerchantId;
    private final String gpayTransactionId;
    private final Long orderId;

    /**
     * Each argument goes into the field of the same name, in the same order; nothing is checked,
     * so null strings and a null order id are stored as given.
     */
    public PaymentOptionsBase(double totalSum, String paymentStatus, String holdStatus, String paymentSystem,
                              String clientName, String selectedCardId, String gpayMerchantId,
                              String gpayTransactionId, Long orderId) {
        this.totalSum = totalSum;
        this.paymentStatus = paymentStatus;
        this.holdStatus = holdStatus;
        this.paymentSystem = paymentSystem;
        this.clientName = clientName;
        this.selectedCardId = selectedCardId;
        this.gpayMerchantId = gpayMerchantId;
        this.gpayTransactionId = gpayTransactionId;
        this.orderId = orderId;
    }
}
