package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card-binding token the payment gateway issues.
 */
public class CardToken {

    private String token;
}
