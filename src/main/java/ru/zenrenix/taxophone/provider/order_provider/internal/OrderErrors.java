package ru.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Errors of the order checks before creation.
 */
public final class OrderErrors {

    private OrderErrors() {
    }

    /** The same error as OrderFlowException.CostChangedException, which its handlers test for. */
    public static class CostChangedException extends OrderFlowException.CostChangedException {
    }

    /** The client has a debt to pay first. */
    public static class DebtException extends Exception {
    }

    /** The server rejected the order. */
    public static class RejectedException extends Exception {
    }
}
