package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card-binding token the payment gateway issues: the card data the binding goes on with.
 */
public class CardToken extends CardForGate {

    private String token;

    private CardToken() {
        super(null, null, null, null);
    }
}
