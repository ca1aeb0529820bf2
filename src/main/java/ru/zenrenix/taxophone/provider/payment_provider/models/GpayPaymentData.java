package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * What Google Pay returns for a payment the client confirmed.
 */
public class GpayPaymentData {
}
