package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A copy of an order's payment options while the order is edited. Building one leaves the stored
 * choice and the live bonus flag as they are.
 */
public class PaymentOptionsSnapshot extends PaymentOptions {

    public PaymentOptionsSnapshot(double totalSum) {
        super(totalSum);
    }
}
