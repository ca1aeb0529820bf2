package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Card data sent to the payment gateway to bind a card; all empty asks only for a binding token.
 */
public class CardForGate extends PaymentCardItem {

    private final String number;
    private final String expiry;
    private final String cvc;
    private final String holder;

    /** expiry is "MM/YY". */
    public CardForGate(String number, String expiry, String cvc, String holder) {
        this.number = number;
        this.expiry = expiry;
        this.cvc = cvc;
        this.holder = holder;
    }
}
