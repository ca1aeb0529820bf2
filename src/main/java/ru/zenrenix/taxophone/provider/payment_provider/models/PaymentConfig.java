package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The payment provider's configuration for one device (cid): the terminal it pays through.
 */
public class PaymentConfig {

    private String cid;
    private String terminalId;

    /** The configuration before the provider has sent one. */
    public static PaymentConfig createDefault() {
        return new PaymentConfig();
    }

    public static PaymentConfig empty() {
        return createDefault();
    }
}
