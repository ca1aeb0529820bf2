package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A Google Pay transaction the server opened for a payment.
 */
public class GpayTransaction {

    private String id;
    private double amount;
    private String merchantId;
    private Long orderId;
}
