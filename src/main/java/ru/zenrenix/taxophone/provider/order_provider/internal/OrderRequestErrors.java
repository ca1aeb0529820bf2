package ru.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Errors of requests about a placed order.
 */
public final class OrderRequestErrors {

    private OrderRequestErrors() {
    }

    /** No call-back can be requested yet (no crew assigned). */
    public static class CallUnavailableException extends Exception {
    }
}
