package ru.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Errors that end the order creation chain.
 */
public final class OrderFlowException {

    private OrderFlowException() {
    }

    /** The cost rose since the client saw it. */
    public static class CostChangedException extends Exception {
    }

    /** The chosen crew can't take the order. */
    public static class CrewUnavailableException extends Exception {
    }
}
