package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A Google Pay transaction the server opened for a payment.
 */
public class GpayTransaction {

    /** Stands for "no Google Pay transaction" when Google Pay is off. */
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    private String id;
    private double amount;
    private String merchantId;
    private Long orderId;
    /** The card the gateway made of the Google Pay token; the payment is charged to it. */
    private String cardId;

    public String getCardId() {
        return cardId;
    }
}
