package ru.zenrenix.taxophone.provider.payment_provider.models;

/** The card payment of an order: the name the finish screen gives TransactionResult. */
public class PaymentResult extends TransactionResult {
}
