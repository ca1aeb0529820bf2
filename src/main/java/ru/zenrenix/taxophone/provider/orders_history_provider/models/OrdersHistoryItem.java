package ru.zenrenix.taxophone.provider.orders_history_provider.models;

/**
 * An order in the client's history.
 */
public class OrdersHistoryItem {

    /** What an order was paid through. */
    public enum PaySystem {
        QR, CARD, GOOGLE_PAY
    }

    private long orderId;
    private double cost;

    public long getOrderId() {
        return orderId;
    }

    public double getCost() {
        return cost;
    }
}
