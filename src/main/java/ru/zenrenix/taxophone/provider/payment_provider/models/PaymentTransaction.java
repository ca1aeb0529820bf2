package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The name the order screen gives a {@link TransactionResult}.
 */
public class PaymentTransaction extends TransactionResult {
}
