package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A bank card bound to the user, as the server sends it.
 */
public class PaymentCard extends PaymentCardItem {

    private String id;
    private boolean active;
    /** What the list shows, e.g. "VISA •••• 4242". */
    private String title;
    /** "visa", "mastercard" or "card". */
    private String brand;

    public String getId() {
        return id;
    }

    public String getCardId() {
        return getId();
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisa() {
        return "visa".equals(brand);
    }

    public boolean isMastercard() {
        return "mastercard".equals(brand);
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
