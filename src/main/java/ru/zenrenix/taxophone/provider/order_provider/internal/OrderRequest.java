package ru.zenrenix.taxophone.provider.order_provider.internal;

/**
 * The request an order is created with.
 */
public class OrderRequest {

    /** A pre-order for a later time, not an order for now. */
    private boolean scheduled;

    public boolean isScheduled() {
        return scheduled;
    }
}
