package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A bank card bound to the user, as the server sends it.
 */
public class PaymentCard {

    private String id;
    private boolean active;

    public String getId() {
        return id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
