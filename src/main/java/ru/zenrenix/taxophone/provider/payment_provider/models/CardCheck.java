package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Card data to check before it is sent (expiry is "MM/YY").
 */
public class CardCheck {

    private final String number;
    private final String expiry;
    private final String cvc;

    public CardCheck(String number, String expiry, String cvc) {
        this.number = number;
        this.expiry = expiry;
        this.cvc = cvc;
    }

    public String getNumber() {
        return number;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getCvc() {
        return cvc;
    }
}
