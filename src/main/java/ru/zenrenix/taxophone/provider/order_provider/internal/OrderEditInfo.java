package ru.zenrenix.taxophone.provider.order_provider.internal;

/**
 * The edit state of the current order.
 */
public class OrderEditInfo {

    /** A change of the order awaits the driver's answer. */
    private boolean editing;

    public boolean isEditing() {
        return editing;
    }
}
