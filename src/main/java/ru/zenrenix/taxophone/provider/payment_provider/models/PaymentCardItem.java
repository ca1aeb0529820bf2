package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * What a card-binding step yields: a bound card, or the card data to send on to the gateway.
 */
public abstract class PaymentCardItem {
}
